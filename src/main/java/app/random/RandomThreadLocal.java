/*
 * Gives each thread its own Random, created by initialValue on that thread's first get, so threads
 * do not share one generator's state.
 */
package app.random;

import java.util.Random;

/** One java.util.Random per thread, made on the thread's first get. */
public final class RandomThreadLocal extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
