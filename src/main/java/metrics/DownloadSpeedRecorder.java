/*
 * Holds the most recent speed report in static fields shared across the process.
 */
package metrics;

import android.content.Context;

/**
 * Keeps the last download speed measured (bytes per millisecond) and its URL for the binary transport.
 */
public abstract class DownloadSpeedRecorder {

    public static String lastUrl;
    public static int lastSpeed;

    public static void reportSpeed(Context context, String url, int speed) {
        // Both fields are written under the class lock, so a reader that also locks on the class
        // sees a URL and speed from the same report.
        synchronized (DownloadSpeedRecorder.class) {
            lastUrl = url;
            lastSpeed = speed;
        }
    }
}
