package app.experiment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.device.BitSwapper;
import app.prefs.PreferencesFactory;

public abstract class ExperimentPrefs {
    /**
     * The name of the shared preferences file used by every method here.
     */
    public static final String PREFS_NAME = BitSwapper.decodeToString(new byte[]{
            54, -58, -10, 87, 70});

    /**
     * Only Integer, Long, String and Boolean values are stored; any other type is skipped without
     * notice. commit() writes synchronously.
     */
    public static void saveBundle(Bundle bundle, Context desc) {
        SharedPreferences prefs = PreferencesFactory.getPreferences(desc, PREFS_NAME);
        SharedPreferences.Editor editor = prefs.edit();

        for(String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if(value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if(value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if(value instanceof String) {
                editor.putString(key, (String) value);
            } else if(value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }
        editor.commit();
    }

    /**
     * Returns defVal when the key is absent.
     */
    public static long getLong2(Context context, String key, long defVal) {
        SharedPreferences prefs = PreferencesFactory.getPreferences(context, PREFS_NAME);
        return prefs.getLong(key, defVal);
    }

    /**
     * apply() writes asynchronously, unlike saveBundle.
     */
    public static void putFlli(Context context, String flow) {
        PreferencesFactory.getPreferences(context, PREFS_NAME)
                .edit()
                .putString("flli", flow)
                .apply();
    }
}
