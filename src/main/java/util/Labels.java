/*
 * Picks the display name for the app behind an offer.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.config.ActionConfig;

/** The name to show for an offer's app. */
public abstract class Labels {

    /** The given name, else the installed package's label, else the package name. */
    public static CharSequence getLabel(Context context, String name, ActionConfig extra) {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // A package that isn't installed makes getApplicationInfo throw; that is caught here, and
        // the package name is returned. An empty label also falls through to the package name.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(extra.packageName, 0);
            CharSequence label = pm.getApplicationLabel(info);
            if (!TextUtils.isEmpty(label)) {
                return label;
            }
        } catch (Exception ignored) {
        }
        return extra.packageName;
    }
}
