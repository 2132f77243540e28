/*
 * Probes the URL once per task off the caller's thread, then fills in size, range support, ETag,
 * MIME type and file path before calling sendCreateThreadsMessage. Each failure ends in exactly
 * one sendError and no thread message, and the finally block disconnects the last connection. The
 * static start only announces an enqueued download.
 */
package apollo.download;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes a task's URL before its threads are made: follows redirects (kept as uriLocation), asks
 * for the first byte to learn whether ranges are served, and takes the length, ETag, MIME type and,
 * when the task has none, a file path under the download directory. Then it asks the task to
 * create its threads, or reports the failure through sendError.
 */
public class DownloadStarter implements Runnable {
    public final Context context;
    public final DownloadTask task;
    public final StorageDirs storage;

    public DownloadStarter(Context context, DownloadTask task, StorageDirs storage) {
        this.context = context;
        this.task = task;
        this.storage = storage;
    }

    /** Reports a newly inserted download as the "enqueued" event. */
    public static void start(Context context, long id, String uri, String mimeType, String referer,
                             int downloadType, Long totalBytes) {
        Bundle extras = new Bundle();
        extras.putString("mimetype", mimeType);
        extras.putInt("download_type", downloadType);
        // A null size is sent as -1, the same value parseTotal uses for an unknown total.
        extras.putLong("total_bytes", totalBytes == null ? -1L : totalBytes);
        DownloadReporter.report(context, "enqueued", id, uri, referer, extras);
    }

    /** Runs the probe on the task's executor, or on a new thread when it has none. */
    public void start() {
        if (task.executor != null) {
            task.executor.submit(this);
        } else {
            new Thread(this, "DownloadStarter").start();
        }
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            // A stored redirect target is tried first, so a retried task skips the redirects it
            // already followed.
            URL url = new URL(TextUtils.isEmpty(task.uriLocation) ? task.uri : task.uriLocation);
            int responseCode;
            int redirects = 0;
            while (true) {
                conn = (HttpURLConnection) url.openConnection();
                // Redirects are followed by hand, so each hop sends the task's headers and the
                // Range header again and the final URL can be recorded.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(DownloadConstants.getCallbackIntervalMillis(context));
                conn.setReadTimeout(DownloadConstants.getProgressIntervalMillis(context));
                for (Pair<String, String> header : task.getReadOnlyHeaders()) {
                    if (!TextUtils.isEmpty(header.first) && !TextUtils.isEmpty(header.second)) {
                        conn.addRequestProperty(header.first, header.second);
                    }
                }
                // Asking for byte 0 alone keeps the probe small: a 206 reply proves ranges work,
                // and a 200 means the server ignored the range.
                conn.setRequestProperty("Range", "bytes=0-0");
                responseCode = conn.getResponseCode();
                if (responseCode != 301 && responseCode != 302 && responseCode != 303 && responseCode != 307) {
                    break;
                }
                // The counter rises before the check, so seven redirects are followed and the
                // eighth fails with 497.
                if (++redirects > 7) {
                    task.sendError(497, responseCode, "Too many redirects");
                    return;
                }
                // Location is resolved against the current URL, so relative targets work; spaces
                // are escaped only in the stored uriLocation.
                url = new URL(url, conn.getHeaderField("Location"));
                task.uriLocation = url.toString().replace(" ", "%20");
                conn.disconnect();
            }
            if (responseCode != 200 && responseCode != 206) {
                // A 4xx or 5xx code becomes the status as it is; anything else, for example 304,
                // is reported as 494.
                int status = responseCode >= 400 && responseCode < 600 ? responseCode : 494;
                task.sendError(status, responseCode, "Unhandled HTTP response: " + responseCode);
                return;
            }
            task.supportsRange = responseCode == 206;
            // For 206 the size comes from Content-Range, since Content-Length would be 1; for 200
            // it is the body length, -1 when unknown.
            task.totalBytes = task.supportsRange ? parseTotal(conn.getHeaderField("Content-Range"))
                    : conn.getContentLengthLong();
            task.etag = conn.getHeaderField("ETag");
            if (task.mimeType == null) {
                task.mimeType = DownloadThread.getMimeType(conn.getContentType());
            }
            if (TextUtils.isEmpty(task.filePath)) {
                // The name comes from the final URL after redirects; without a last segment it is
                // download-<id>, e.g. download-42.
                String name = Uri.parse(url.toString()).getLastPathSegment();
                task.filePath = new File(storage.getDownloadDir(),
                        TextUtils.isEmpty(name) ? "download-" + task.downloadId : name).getAbsolutePath();
            }
            task.sendCreateThreadsMessage();
        } catch (IOException e) {
            task.sendError(495, -1, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** "bytes 0-0/12345" gives 12345; an unknown or missing total gives -1. */
    public static long parseTotal(String contentRange) {
        if (contentRange == null || contentRange.indexOf('/') < 0) {
            return -1L;
        }
        try {
            return Long.parseLong(contentRange.substring(contentRange.indexOf('/') + 1).trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
