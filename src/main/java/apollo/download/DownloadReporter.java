/*
 * Each public sender fills a Bundle with the figures of one outcome and hands it to report, which
 * adds the common fields and broadcasts within the app's own package. Receivers tell outcomes
 * apart by the event string, such as failed, paused, completed or status.
 */
package apollo.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Reports download outcomes as one in-app broadcast, "&lt;package&gt;.okdownload.DOWNLOAD_REPORT",
 * whose "event" extra names the outcome and whose other extras carry its figures.
 */
public abstract class DownloadReporter {

    public static void sendFailedBroadcast(Context context, long id, String mimeType, long totalBytes,
                                           long elapsed, long speed, int retryCount, int status,
                                           String uri, String referer, int downloadType) {
        // Unlike completed, a failure also carries the status code that ended it.
        Bundle extras = new Bundle();
        extras.putString("mimetype", mimeType);
        extras.putLong("total_bytes", totalBytes);
        extras.putLong("elapsed", elapsed);
        extras.putLong("speed", speed);
        extras.putInt("retry_count", retryCount);
        extras.putInt("status", status);
        extras.putInt("download_type", downloadType);
        report(context, "failed", id, uri, referer, extras);
    }

    public static void sendPausedBroadcast(Context context, long id, String uri, String referer,
                                           long totalBytes, int downloadType) {
        // A pause carries no timing figures, only its size and download type.
        Bundle extras = new Bundle();
        extras.putLong("total_bytes", totalBytes);
        extras.putInt("download_type", downloadType);
        report(context, "paused", id, uri, referer, extras);
    }

    public static void sendCompletedBroadcast(Context context, long id, String mimeType, long totalBytes,
                                              long elapsed, long speed, int retryCount, int downloadType,
                                              String uri, String referer) {
        Bundle extras = new Bundle();
        extras.putString("mimetype", mimeType);
        extras.putLong("total_bytes", totalBytes);
        extras.putLong("elapsed", elapsed);
        extras.putLong("speed", speed);
        extras.putInt("retry_count", retryCount);
        extras.putInt("download_type", downloadType);
        report(context, "completed", id, uri, referer, extras);
    }

    public static void sendStatusBroadcast(Context context, long id, int status, String uri, String referer) {
        // A status report carries only the new status code beside the common fields.
        Bundle extras = new Bundle();
        extras.putInt("status", status);
        report(context, "status", id, uri, referer, extras);
    }

    public static void report(Context context, String event, long id, String uri, String referer, Bundle extras) {
        Intent intent = new Intent(context.getPackageName() + ".okdownload.DOWNLOAD_REPORT");
        // The extras go in first, so the common event, id, uri and referer values win over any
        // extra with the same key.
        intent.putExtras(extras);
        intent.putExtra("event", event);
        intent.putExtra("id", id);
        intent.putExtra("uri", uri);
        intent.putExtra("referer", referer);
        // setPackage keeps the report inside this app; other apps' receivers never get it.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
