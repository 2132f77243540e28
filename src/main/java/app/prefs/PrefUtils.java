/*
 * Wraps named SharedPreferences files with typed reads and writes. Every call opens the file by
 * name through PreferencesFactory, so callers pass both the file name and the key each time. The
 * plain put methods and clear write with commit on the calling thread, putIntAsync uses apply, and
 * putAll writes a whole Bundle in one commit. init only stores the application context, and the
 * methods shown use the context passed to them.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/** Preference helpers; init keeps the application context for them. */
public abstract class PrefUtils {
    public static Context appContext;

    public static void init(Context context) {
        // The application context is kept instead of the caller's, so the static field never holds
        // an activity.
        appContext = context.getApplicationContext();
    }

    public static SharedPreferences prefs(Context context, String name) {
        return PreferencesFactory.getPreferences(context, name);
    }

    public static int getInt(Context context, String name, String key, int defValue) {
        return prefs(context, name).getInt(key, defValue);
    }

    public static long getLong(Context context, String name, String key, long defValue) {
        return prefs(context, name).getLong(key, defValue);
    }

    public static String getString(Context context, String name, String key, String defValue) {
        return prefs(context, name).getString(key, defValue);
    }

    public static void putInt(Context context, String name, String key, int value) {
        // commit blocks until the write finishes, and its boolean result is dropped.
        prefs(context, name).edit().putInt(key, value).commit();
    }

    public static void putLong(Context context, String name, String key, long value) {
        prefs(context, name).edit().putLong(key, value).commit();
    }

    public static void putString(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).commit();
    }

    /** Writes an int in the background (apply). */
    public static void putIntAsync(Context context, String name, String key, int value) {
        // apply returns at once, and a read right after it already sees the new value in memory.
        prefs(context, name).edit().putInt(key, value).apply();
    }

    /** Writes every String, int, long and boolean value of the bundle under its key. */
    public static void putAll(Context context, String name, Bundle bundle) {
        SharedPreferences.Editor editor = prefs(context, name).edit();
        // A null bundle throws here before anything is written.
        for (String key : bundle.keySet()) {
            // Values of any other type, such as floats, arrays or nested bundles, are skipped, and
            // a null value matches no branch and is skipped too.
            Object value = bundle.get(key);
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }
        editor.commit();
    }

    public static void clear(Context context, String name) {
        // Removes every key in the named file, not only the keys written through this class.
        prefs(context, name).edit().clear().commit();
    }
}
