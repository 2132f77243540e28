package app.task.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import androidx.work.impl.utils.SerialExecutor;

/**
 * The default TaskExecutor.
 */
public class DefaultTaskExecutor implements TaskExecutor {
    public final SerialExecutor sequentialExecutor;

    public final Executor mainThreadExecutor;
    public final Handler mainThreadHandler;

    /**
     * Creates a task executor whose background work runs serially on the given executor.
     */
    public DefaultTaskExecutor(Executor executor) {
        // Tied to the main looper, so posted runnables run on the UI thread whichever thread
        // builds this executor.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                postToMainThread(command);
            }
        };
        sequentialExecutor = new SerialExecutor(executor);
    }

    @Override
    public SerialExecutor getSequentialExecutor() {
        return sequentialExecutor;
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public void executeOnBackground(Runnable runnable) {
        // Background work goes through the SerialExecutor wrapper, never straight to the executor passed to
        // the constructor.
        sequentialExecutor.execute(runnable);
    }

    public void postToMainThread(Runnable r) {
        mainThreadHandler.post(r);
    }
}
