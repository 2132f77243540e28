/*
 * Holds one volatile switch, on by default, that any thread can read through isGuideEnabled.
 */
package app.upgrade;

/** Switches of the upgrade flow. */
public abstract class UpgradeSettings {
    /** Whether the unknown-sources guide goes on to install once the permission is granted. */
    public static volatile boolean guideEnabled = true;

    public static boolean isGuideEnabled() {
        return guideEnabled;
    }
}
