/*
 * Random source whose default implementation forwards nextInt to one shared Kotlin Random, created
 * once in the static initializer from the platform implementations. defaultSource can be built
 * before shared is assigned because it reads shared only when nextInt runs; the marker constructor
 * only delegates to the no-argument one.
 */
package app.random;

import kotlin.internal.PlatformImplementationsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.random.Random;

import java.io.Serializable;

public abstract class RandomSource {

    public abstract int nextInt(int bound);

    public static final DefaultRandomSource defaultSource = new DefaultRandomSource(null);

    public static final Random shared;

    public static final Random getShared() {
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
            return RandomSource.getShared().nextInt(bound);
        }
    }

    static {
        shared = PlatformImplementationsKt.IMPLEMENTATIONS.defaultPlatformRandom();
    }
}
