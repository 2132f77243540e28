/*
 * Holds shared download settings and builds per-package broadcast action names by appending a
 * fixed suffix to the package name. The int getters that take a Context return fixed values,
 * except getRetryCount, which reads the mutable static field.
 */
package apollo.download;

import android.content.Context;

public abstract class DownloadConstants {
    /**
     * Public and non-final, so any caller can change these limits; getMaxTaskCount and
     * getRetryCount return whatever the current values are.
     */
    public static int maxTaskCount = 30;
    public static int defaultRetryCount = 3;

    /**
     * Example: packageName "a.b" gives "a.b.okdownload.DOWNLOAD_HIDE"; the other three builders
     * differ only in the last word.
     */
    public static final String getHideAction(String packageName) {
        return packageName + ".okdownload.DOWNLOAD_HIDE";
    }

    public static final String getOpenAction(String packageName) {
        return packageName + ".okdownload.DOWNLOAD_OPEN";
    }

    public static final String getWakeupAction(String packageName) {
        return packageName + ".okdownload.DOWNLOAD_WAKEUP";
    }

    public static final String getListAction(String packageName) {
        return packageName + ".okdownload.DOWNLOAD_LIST";
    }

    public static int getMaxTaskCount() {
        return maxTaskCount;
    }

    public static int getRetryCount(Context context) {
        DownloadManager.getInstance(context).getFilter();
        return defaultRetryCount;
    }

    public static int getCallbackIntervalMillis(Context context) {
        DownloadManager.getInstance(context).getFilter();
        return 60000;
    }

    public static int getProgressIntervalMillis(Context context) {
        DownloadManager.getInstance(context).getFilter();
        return 60000;
    }

    public static int getConcurrency(Context context) {
        DownloadManager.getInstance(context).getFilter();
        return 1;
    }

    public static int getMaxRunning(Context context) {
        DownloadManager.getInstance(context).getFilter();
        return 10;
    }
}
