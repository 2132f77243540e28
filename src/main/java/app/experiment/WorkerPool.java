/*
 * Holds a fixed pool of four threads and a shared cache map, each with its own lock object. The
 * pool's queue is a PriorityBlockingQueue, so queued tasks run by priority and must be comparable
 * with each other.
 */
package app.experiment;

import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class WorkerPool {
    public static final Object cacheLock = new Object();
    public static WorkerPool instance;
    public static final Object instanceLock = new Object();
    public final HashMap cache = new HashMap<>();
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 1L, TimeUnit.SECONDS, new PriorityBlockingQueue());
}
