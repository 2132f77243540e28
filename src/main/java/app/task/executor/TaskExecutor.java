package app.task.executor;

import java.util.concurrent.Executor;

import androidx.work.impl.utils.SerialExecutor;

/**
 * Executes async tasks and posts onto main thread.
 */
public interface TaskExecutor {
    /**
     * Get Sequential Executor.
     *
     * @return the serial background executor
     */
    SerialExecutor getSequentialExecutor();

    /**
     * Get Main Thread Executor.
     *
     * @return Main Thread Executor
     */
    Executor getMainThreadExecutor();

    /**
     * Execute Asynchronously.
     *
     * @param runnable Callback Runnable
     */
    void executeOnBackground(Runnable runnable);
}
