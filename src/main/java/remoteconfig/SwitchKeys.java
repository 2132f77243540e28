/*
 * Holds one shared Resolver whose resolve records the key as valueOne, clears valueTwo and always
 * answers NONE. The getters read back what the last call left, so all callers of RESOLVER see each
 * other's keys.
 */
package remoteconfig;

/** Maps switch keys to their SwitchType. */
public final class SwitchKeys {
    public static final Resolver RESOLVER = new Resolver();

    public static final class Resolver {
        private String valueOne;
        private String valueTwo;

        public SwitchType resolve(String key) {
            valueOne = key;
            valueTwo = null;
            return SwitchType.NONE;
        }

        public String getValueOne() {
            return valueOne;
        }

        public String getValueTwo() {
            return valueTwo;
        }
    }
}
