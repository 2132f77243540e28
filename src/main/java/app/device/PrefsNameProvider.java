/*
 * Derives the file name from the package, so package "a.b" keeps its device values in
 * "a.b_device".
 */
package app.device;

import android.content.Context;

/**
 * Name of the shared preferences file the device identifiers are kept in.
 */
public abstract class PrefsNameProvider {

    public static String getPrefsName(Context context) {
        return context.getPackageName() + "_device";
    }
}
