// Stand-in for the job library's queue (org.adoto.xut.core, backed by androidx.work; not served):
// schedule keeps one pending job; when its delay is due it is handed to the keyword scheduler's
// postJob on the main looper, as the library's worker does.
package org.adoto.xut.core;

import android.os.Handler;
import android.os.Looper;

import androidx.work.Data;

import app.scheduler.WorkScheduler;

public final class JobQueue {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Runnable pending;

    private JobQueue() {
    }

    /** Whether a job waits for its time. */
    public static synchronized boolean hasPending() {
        return pending != null;
    }

    /** Replaces any pending job with this one, due after delayMs. */
    public static synchronized void schedule(final Data data, long delayMs) {
        if (pending != null) {
            HANDLER.removeCallbacks(pending);
        }
        pending = new Runnable() {
            @Override
            public void run() {
                synchronized (JobQueue.class) {
                    pending = null;
                }
                WorkScheduler.getInstance().postJob(data.getString("from_source_s"), data);
            }
        };
        HANDLER.postDelayed(pending, delayMs);
    }
}
