/*
 * Builds the provider's content URI from the package name and groups status codes by range: 1xx in
 * progress, 2xx success, 4xx and 5xx error.
 */
package apollo.download;

import android.content.Context;
import android.net.Uri;

/**
 * The provider's authority and content URI, and the status groups the manager and tasks test.
 */
public abstract class DownloadUris {

    /** The authority DownloadProvider is registered under: the package name + ".apollo.downloads". */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".apollo.downloads";
    }

    /** content://&lt;authority&gt;/all_downloads */
    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/all_downloads");
    }

    /** 100-199: pending, running, paused or waiting. */
    public static boolean isStatusInProgress(int status) {
        return status >= 100 && status < 200;
    }

    public static boolean isStatusSuccess(int status) {
        return status >= 200 && status < 300;
    }

    /**
     * Any code from 400 to 599 counts as failed, e.g. 495 or 404.
     */
    public static boolean isStatusError(int status) {
        return status >= 400 && status < 600;
    }

    /** Succeeded or failed: nothing more will happen to the download. */
    public static boolean isTerminal(int status) {
        // 3xx codes fall in none of the groups, so they are neither in progress nor terminal.
        return isStatusSuccess(status) || isStatusError(status);
    }

    /** Waiting for a retry (194) or for a network (195, 196). */
    public static boolean isResumable(int status) {
        // All three resumable codes are also in progress and never terminal.
        return status == 194 || status == 195 || status == 196;
    }
}
