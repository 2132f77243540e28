package app.random;

import internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {

    public abstract int nextInt(int bound);

    public static final DefaultRandomSource defaultSource = new DefaultRandomSource(null);

    public static final RandomSource shared;

    public static final RandomSource getShared() {
        return shared;
    }

    public static final class DefaultRandomSource extends RandomSource implements Serializable {

        public DefaultRandomSource(DefaultConstructorMarker marker) {
            this();
        }

        public DefaultRandomSource() {
        }

        @Override
        public int nextInt(int bound) {
            // Every instance delegates to the one shared generator, so DefaultRandomSource
            // instances all draw from the same sequence.
            return RandomSource.getShared().nextInt(bound);
        }
    }

    static {
        shared = platform.RandomHolder.INSTANCE.defaultRandom();
    }
}
