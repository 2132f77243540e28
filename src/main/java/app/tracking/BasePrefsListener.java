package app.tracking;

import android.content.SharedPreferences;

/**
 * Base class for SharedPreferences change listeners.
 */
public abstract class BasePrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
}
