/*
 * Opens a named preference file in private mode; every PrefUtils call goes through here.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens the app's private preference files by name.
 */
public abstract class PreferencesFactory {

    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
