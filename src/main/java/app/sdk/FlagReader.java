/*
 * Returns a flag's cached value, which is either what FeatureFlags.refresh last set or the flag's
 * default.
 */
package app.sdk;

public abstract class FlagReader {

    public static long getLongFlag(FeatureFlags flag) {
        return flag.value;
    }
}
