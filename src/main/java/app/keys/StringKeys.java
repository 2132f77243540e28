/*
 * Holds two constant byte arrays, hookClass and hookMarker, that are set at class load and shared
 * with the code that reads them.
 */
package app.keys;

/**
 * Encoded marker names read by app.security.XposedDetector. The data is hidden and stays empty
 * here.
 */
public abstract class StringKeys {
    public static final byte[] hookClass = new byte[]{};
    public static final byte[] hookMarker = new byte[]{};
}
