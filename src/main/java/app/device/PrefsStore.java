/*
 * Reads and writes single booleans and strings in the device preferences file. prefs reopens the
 * file by name on every call.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain values in the device preferences file (see PrefsNameProvider).
 */
public abstract class PrefsStore {

    public static SharedPreferences prefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(PrefsNameProvider.getPrefsName(context), 0);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply writes in the background. A read right after sees the new value in memory, but the
        // file may not be written yet.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
