/*
 * Shares one ThreadPoolExecutor, created at class load and sized from the CPU count, with an
 * unbounded queue and core threads that may time out.
 */
package app.lifecycle;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskExecutor {

    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With the unbounded queue, the pool adds threads only up to CORE_POOL_SIZE, e.g. 4 CPUs give
     * 5 threads.
     */
    public static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    public static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    public static final ThreadPoolExecutor EXECUTOR = createExecutor();

    public static ThreadPoolExecutor createExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 10,
                TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Idle threads, core ones included, end after 10 seconds.
        configureTimeout(executor, true);
        return executor;
    }

    public static void configureTimeout(ThreadPoolExecutor executor, boolean allowTimeout) {
        executor.allowCoreThreadTimeOut(allowTimeout);
    }
}
