package app.worker;

import android.os.HandlerThread;

/** One shared background HandlerThread, started on first use. */
public final class WorkerThreads {
    private static HandlerThread thread;

    private WorkerThreads() {
    }

    public static synchronized HandlerThread getThread() {
        if (thread == null) {
            thread = new HandlerThread("worker");
            thread.start();
        }
        return thread;
    }
}
