package app.util;

import android.content.SharedPreferences;

import app.device.ProcessInfo;

public abstract class CounterSettings {

    public static boolean loaded = false;
    public static boolean enabled = true;

    public static int getStoredInt() {
        return Prefs.getInt2("", 0);
    }

    public static void setStoredInt(int value) {
        Prefs.putIntGlobal("", value);
    }

    public static void setStoredLong(long value) {
        Prefs.putLongGlobal("", value);
    }

    public static synchronized void setEnabled(boolean enable) {
        if(app.core.SdkFacade.isDebugMode()) {
            Prefs.putBoolPref("", enable);
        }
        enabled = enable;
        loaded = true;
    }

    public static void setLastTime(long time) {
        Prefs.putLongGlobal("", time);
    }

    public static synchronized boolean isEnabled() {

        if(!loaded) {
            enabled = Prefs.getBoolPref("", true);
            loaded = true;
        }

        return enabled;
    }

    public static long getLongSetting() {
        return Prefs.getLongGlobal("", 0L);
    }

    public static long getBackupLong() {
        return Prefs.getLongGlobal("", 0L);
    }

    public static long getCounterValue() {
        return Prefs.getLongPref(ProcessInfo.currentProcessName() + "", 0L);
    }

    public static void incrementCounter() {
        SharedPreferences.Editor editor = Prefs.getEditor();
        editor.putLong(ProcessInfo.currentProcessName() + "", getCounterValue() + 1L);
        editor.apply();
    }
}
