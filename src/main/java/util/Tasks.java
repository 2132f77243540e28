/*
 * Schedules a Callable on Bolts' UI thread executor and returns its Task, which carries the result
 * or the exception.
 */
package util;

import java.util.concurrent.Callable;

import bolts.Task;

/** Runs work on the main looper. */
public abstract class Tasks {

    public static <T> Task<T> run(Callable<T> callable) {
        return Task.call(callable, Task.UI_THREAD_EXECUTOR);
    }
}
