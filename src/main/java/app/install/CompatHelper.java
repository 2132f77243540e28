/*
 * Tells whether this app may install packages: below API 26 it always answers yes, and from 26 on
 * it asks the package manager.
 */
package app.install;

import android.content.Context;
import android.os.Build;

/** Version-dependent install checks. */
public abstract class CompatHelper {

    /** Before API 26 the unknown-sources switch is global and not checked here. */
    public static boolean canInstallUnknownApps(Context context) {
        if (Build.VERSION.SDK_INT < 26) {
            return true;
        }
        return context.getPackageManager().canRequestPackageInstalls();
    }
}
