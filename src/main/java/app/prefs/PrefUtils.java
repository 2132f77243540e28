package app.prefs;

import android.content.Context;

/** Preference helpers; init keeps the application context for them. */
public abstract class PrefUtils {
    public static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
