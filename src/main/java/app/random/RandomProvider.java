package app.random;

import internal.Intrinsics;

import java.util.Random;

public final class RandomProvider extends RandomBase {

    public final RandomThreadLocal randomHolder = new RandomThreadLocal();

    @Override
    public Random getRandom() {
        // Each thread gets its own Random from the holder; the cast requires that the holder only
        // yields Random.
        Object random = this.randomHolder.get();
        Intrinsics.checkNotNullExpressionValue(random, "get(...)");
        return (Random) random;
    }
}
