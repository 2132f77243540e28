/*
 * Reads and writes counters and flags through Prefs: version code, flush time and total duration
 * go to the per-key global file, while the old-user flag and the per-process counter go to the
 * shared file. The old-user flag is cached in two static fields under the class lock, so the
 * stored value is read at most once.
 */
package app.util;

import android.content.SharedPreferences;

import app.device.ProcessInfo;

public abstract class CounterSettings {

    public static boolean loaded = false;
    public static boolean oldUser = true;

    public static int getLastVersionCode() {
        return Prefs.getIntGlobal("last_version_code_l", 0);
    }

    public static void setLastVersionCode(int value) {
        Prefs.putIntGlobal("last_version_code_l", value);
    }

    public static void setLastFlushTime(long value) {
        Prefs.putLongGlobal("", value);
    }

    /**
     * The flag is persisted only in debug mode; otherwise only the cached value changes, and
     * setting loaded stops isOldUser from reading the stored value afterward.
     */
    public static synchronized void setOldUser(boolean value) {
        if(app.core.SdkFacade.isDebugMode()) {
            Prefs.putBoolPref("is_old_user_acm", value);
        }
        oldUser = value;
        loaded = true;
    }

    public static void setTotalDuration(long time) {
        Prefs.putLongGlobal("total_duration_l", time);
    }

    public static synchronized boolean isOldUser() {

        if(!loaded) {
            // A flag that was never stored defaults to true.
            oldUser = Prefs.getBoolPref("is_old_user_acm", true);
            loaded = true;
        }

        return oldUser;
    }

    public static long getLastFlushTime() {
        return Prefs.getLongGlobal("", 0L);
    }

    public static long getTotalDuration() {
        return Prefs.getLongGlobal("total_duration_l", 0L);
    }

    public static long getCounterValue() {
        // The key is the current process name, so each process keeps its own counter in the shared
        // file.
        return Prefs.getLongPref(ProcessInfo.currentProcessName() + "", 0L);
    }

    public static void incrementCounter() {
        SharedPreferences.Editor editor = Prefs.getEditor();
        editor.putLong(ProcessInfo.currentProcessName() + "", getCounterValue() + 1L);
        editor.apply();
    }
}
