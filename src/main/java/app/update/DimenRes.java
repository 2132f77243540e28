/*
 * A writable static field; it holds 1 until something assigns a new value.
 */
package app.update;

/** Numbers of the upgrade SDK; sdkVersion is its version. */
public abstract class DimenRes {
    public static int sdkVersion = 1;
}
