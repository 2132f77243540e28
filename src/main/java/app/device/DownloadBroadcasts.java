/*
 * Wraps PackageManager.canRequestPackageInstalls in one static check and turns any exception into
 * a refusal.
 */
package app.device;

import android.content.Context;

/**
 * Whether the app may hand downloaded packages to the installer (the user's "install unknown
 * apps" grant); false when it cannot be read.
 */
public abstract class DownloadBroadcasts {

    public static boolean isDownloadAllowed(Context context) {
        try {
            return context.getPackageManager().canRequestPackageInstalls();
        } catch (Exception e) {
            return false;
        }
    }
}
