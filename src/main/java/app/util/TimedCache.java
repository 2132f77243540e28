/*
 * Keeps a static map from key to its last marked time in milliseconds, guarded by the class lock.
 * markTime stores the current time and elapsedSince reads it back, and both can trigger
 * cleanupExpired, which posts at most one pruning task per two-hour window to TaskExecutor.
 */
package app.util;

import app.lifecycle.TaskExecutor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a timestamp per key. At most every two hours, entries older than
 * six hours or in the future are dropped.
 */
public abstract class TimedCache {

    public static final HashMap timestamps = new HashMap(20);
    public static long lastCleanup = System.currentTimeMillis();

    public static HashMap getTimestamps() {
        return timestamps;
    }

    public static synchronized void markTime(String key) {
        timestamps.put(key, System.currentTimeMillis());
        cleanupExpired();
    }

    public static long elapsedSince(String key) {
        synchronized (TimedCache.class) {
            if (timestamps.containsKey(key)) {
                long mark = ((Long) timestamps.get(key)).longValue();
                long now = System.currentTimeMillis();
                // Returns -1 for an unknown key and for a mark later than now, as after the clock
                // moves back.
                if (now >= mark) {
                    return now - mark;
                }
            }

            // Cleanup is tried only on the -1 path, not when a valid elapsed time is returned.
            cleanupExpired();
            return -1;
        }
    }

    public static synchronized void cleanupExpired() {
        long now = System.currentTimeMillis();
        if (now - lastCleanup > TimeUnit.HOURS.toMillis(2)) {
            TaskExecutor.EXECUTOR.execute(new Runnable() {
                public void run() {
                    long ctime = System.currentTimeMillis();
                    // The task runs on another thread, so it takes the same class lock before
                    // iterating the shared map.
                    synchronized (TimedCache.class) {
                        Iterator i = getTimestamps().entrySet().iterator();
                        while (i.hasNext()) {
                            long time = ((Long) ((Map.Entry) i.next()).getValue()).longValue();
                            // 21600000 ms is six hours; for example, with ctime 30000000 an entry
                            // marked at 8000000 is removed, since 22000000 is over the limit.
                            if ((time > ctime) || (ctime - time > 21600000))
                                i.remove();
                        }
                    }
                }
            });
            // Updated when the task is posted, not when it runs, so calls within the next two
            // hours post nothing.
            lastCleanup = System.currentTimeMillis();
        }
    }
}
