/*
 * Kotlin platform random that takes each draw from the java.util.Random returned by getImpl; the
 * null check throws rather than let a null reach a caller.
 */
package app.random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.AbstractPlatformRandom;

import java.util.Random;

public final class RandomProvider extends AbstractPlatformRandom {

    public final RandomThreadLocal randomHolder = new RandomThreadLocal();

    @Override
    public Random getImpl() {
        // Each thread gets its own Random from the holder.
        Random random = this.randomHolder.get();
        Intrinsics.checkNotNullExpressionValue(random, "get(...)");
        return random;
    }
}
