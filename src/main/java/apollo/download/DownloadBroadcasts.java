/*
 * Packs one download's final details into an intent carrying the package-scoped status action and
 * sends it as a broadcast.
 */
package apollo.download;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app that a download left the manager, with its last status, as the in-app broadcast
 * "&lt;package&gt;.okdownload.DOWNLOAD_STATUS".
 */
public abstract class DownloadBroadcasts {

    public static void sendStatus(Context context, long id, int status, String fileName, String url,
                                  String mimeType, String etag, long timeRan) {
        Intent intent = new Intent(context.getPackageName() + ".okdownload.DOWNLOAD_STATUS");
        intent.putExtra("id", id);
        intent.putExtra("status", status);
        intent.putExtra("file_name", fileName);
        intent.putExtra("uri", url);
        intent.putExtra("mimetype", mimeType);
        intent.putExtra("etag", etag);
        intent.putExtra("time_ran", timeRan);
        // setPackage limits delivery to receivers in this app's own package, so the status never
        // leaves the app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
