package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

/**
 * Probes a per-package content provider and reads a multi-process preferences file.
 */
public abstract class ProviderHelper {
    // 0 = not checked yet, 1 = available, 2 = unavailable
    public static int providerState;

    public static final String getAuthority(Context context) {
        return "com.fantasy.provider_" + context.getPackageName();
    }

    public static final String buildContentUri(Context context, String str) {
        return "content://" + getAuthority(context) + "/" + str + "/";
    }

    /**
     * Caches the probe result in providerState. A null cursor fixes the state at 2. An exception
     * leaves it at 0, so the query runs again on the next call.
     */
    public static boolean isProviderAvailable(Context context) {
        int i = providerState;
        if (i != 0) {
            return 1 == i;
        }
        // Because buildContentUri already ends with "/", this path contains "//" before
        // p_k_fan_ag.
        Uri uri = Uri.parse(buildContentUri(context, "pref_string") + "/p_k_fan_ag/false");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            providerState = cursor != null ? 1 : 2;
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 1 == providerState;
    }

    public abstract static class PrefsHelper {
        public static SharedPreferences getPrefs(Context context) {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = context;
            }
            return applicationContext.getSharedPreferences("pref_fantasy", Context.MODE_MULTI_PROCESS);
        }

        /**
         * The default travels as a string. Boolean.valueOf(String) gives true only for "true" in
         * any case and does not throw.
         */
        public static boolean getBoolean(Context context, String key, boolean defaultValue) {
            String value = getString(context, key, String.valueOf(defaultValue));
            try {
                return Boolean.valueOf(value).booleanValue();
            } catch (Exception e) {
                return false;
            }
        }

        public static String getString(Context context, String key, String defaultValue) {
            return getPrefs(context).getString(key, defaultValue);
        }
    }
}
