/*
 * Compares millisecond durations against fixed limits: 60000 for one minute, 300000 for five
 * minutes and 7200000 for two hours.
 */
package app.util;

import android.content.Context;

/**
 * Centralizes timing threshold checks.
 */
public abstract class TimeChecks {

    public static boolean isUnderOneMinute(long time) {
        return time < 60000;
    }

    public static boolean isRecentInstall(Context context) {
        long firstInstallTime = AppInstall.getFirstInstallTime(context);
        long now = System.currentTimeMillis();
        // When package info is unavailable the install time is 0, so the difference equals the
        // current epoch time and the result is false.
        return now - firstInstallTime < 1800000; // 30 minutes
    }

    public static boolean isUnderFiveMinutes(long time) {
        return time < 300000;
    }

    public static boolean isUnderTwoHours(long time) {
        return time < 7200000L;
    }
}
