/*
 * Wraps two SharedPreferences files obtained from PreferencesFactory: a shared file under a fixed
 * name, used by the *Pref methods and getEditor, and a per-key file, used by the *Global methods
 * and getGlobalEditor. Each put opens a fresh editor and calls apply, so the value is visible to
 * later reads in memory right away while the disk write happens in the background.
 */
package app.util;

import android.content.SharedPreferences;

import app.core.SdkFacade;

import app.prefs.PreferencesFactory;

public abstract class Prefs {

    /**
     * Computed once when the class loads, from the process name at that moment, so each process
     * gets its own global file.
     */
    public static final String prefsName = KeyProvider.getKey() + "_MainAlex";

    public static SharedPreferences getPrefs() {
        return PreferencesFactory.getPreferences(SdkFacade.getContext(), "MainAlex");
    }

    public static SharedPreferences getGlobalPrefs() {
        return PreferencesFactory.getPreferences(SdkFacade.getContext(), prefsName);
    }

    public static void putLongPref(String key, long value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putBoolPref(String key, boolean value) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static long getLongPref(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public static boolean getBoolPref(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static void putLongGlobal(String key, long value) {
        SharedPreferences.Editor editor = getGlobalEditor();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putIntGlobal(String key, int value) {
        SharedPreferences.Editor editor = getGlobalEditor();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putBoolGlobal(String key, boolean value) {
        SharedPreferences.Editor editor = getGlobalEditor();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static long getLongGlobal(String key, long defaultValue) {
        return getGlobalPrefs().getLong(key, defaultValue);
    }

    public static int getIntGlobal(String key, int defaultValue) {
        return getGlobalPrefs().getInt(key, defaultValue);
    }

    public static boolean getBoolGlobal(String key, boolean defaultValue) {
        return getGlobalPrefs().getBoolean(key, defaultValue);
    }

    /**
     * Only stages the value; the caller must apply or commit the editor, which lets several values
     * be written in one batch.
     */
    public static void putIntInEditor(String key, int value, SharedPreferences.Editor editor) {
        editor.putInt(key, value);
    }
    /**
     * Returns a new editor on each call; changes made through it are kept only after apply or
     * commit.
     */
    public static SharedPreferences.Editor getEditor() {
        return PreferencesFactory.getPreferences(SdkFacade.getContext(), "MainAlex").edit();
    }
    public static SharedPreferences.Editor getGlobalEditor() {
        return PreferencesFactory.getPreferences(SdkFacade.getContext(), prefsName).edit();
    }
}
