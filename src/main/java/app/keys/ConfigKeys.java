/*
 * Holds one preference tag constant, built by BitSwapper.decodeToString when the class loads.
 */
package app.keys;

import app.device.BitSwapper;

public abstract class ConfigKeys {
    public static final String PREF_TAG = BitSwapper.decodeToString(new byte[]{});
}
