/*
 * Wraps the apollo download manager for APK downloads. enqueue builds a request, gets a row id and
 * attaches a Bridge for that id. The Bridge turns apollo callbacks into onSuccess, onFailure and
 * onProgress calls on every registered DownloadReporter. A finished download first goes to the
 * caller's Listener, whose answer decides between success and a "verify" failure. All Bridges of
 * one manager share the reporter list, so a reporter added later also hears downloads that are
 * already running.
 */
package app.download2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import apollo.download.DownloadCallback;
import download.DownloadTaskWrapper;

/**
 * The offer's downloads on the apollo download manager: enqueues APK files and passes the apollo
 * events of those downloads on to the DownloadReporters.
 */
public class DownloadManager {
    public final Context context;
    /**
     * Copy-on-write, so Bridge callbacks can iterate while reporters are added or removed on other
     * threads; each loop sees the list as it was when the loop began.
     */
    public final List<DownloadReporter> reporters = new CopyOnWriteArrayList<>();

    public DownloadManager(Context context) {
        // Keeps the application context when there is one, so a long-lived manager does not hold
        // on to an Activity or Service passed in.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Sent (to this package) when an offer's APK has been downloaded and verified. */
    public static String ACTION_DOWNLOAD_SUCCESS(String packageName) {
        // For the package "a.b" this gives "a.b.upgrade.DOWNLOAD_SUCCESS".
        return packageName + ".upgrade.DOWNLOAD_SUCCESS";
    }

    public void addReporter(DownloadReporter reporter) {
        // Null and an already registered reporter are ignored, so each reporter hears an event
        // once.
        if (reporter != null && !reporters.contains(reporter)) {
            reporters.add(reporter);
        }
    }

    public void removeReporter(DownloadReporter reporter) {
        reporters.remove(reporter);
    }

    /** Pending, running, paused or waiting for a network. */
    public boolean isDownloading(int status) {
        return status == 1 || status == 2 || status == 4 || status == 64;
    }

    /** The apollo status of the download (1 pending, 2 running, 4 paused, 8 done, 16 failed...), -1 if unknown. */
    public int queryDownloadStatus(Context context, long id) {
        Cursor cursor = null;
        try {
            // Any exception, a null cursor or an empty result ends in -1; the finally block closes
            // the cursor on every path.
            cursor = apollo().query(new apollo.download.DownloadManager.DownloadQuery().setIds(id));
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("status"));
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public apollo.download.DownloadManager apollo() {
        return apollo.download.DownloadManager.getInstance(context);
    }

    /** Enqueues url into dir/fileName on any network; the row id, or -1 when it was refused. */
    public long enqueue(String url, String dir, String fileName, final Listener listener) {
        apollo.download.DownloadManager.Request request =
                new apollo.download.DownloadManager.Request(Uri.parse(url));
        request.setDestinationDir(dir, fileName);
        // ~0 sets every bit, so every network type flag is allowed.
        request.setAllowedNetworkTypes(~0);
        request.setVisibleInDownloadsUi(false);
        long id = apollo().enqueue(request);
        // Only an accepted row gets a Bridge; a negative id goes back to the caller with no
        // callback registered.
        if (id >= 0) {
            apollo().addIdListener(id, new Bridge(listener));
        }
        return id;
    }

    /** Decides what a finished download means (the controller verifies the file). */
    public interface Listener {
        /** True when the finished file is good. */
        boolean onFinished(long id, String location);
    }

    /** Forwards one download's apollo events to the reporters. */
    public class Bridge implements DownloadCallback {
        public final Listener listener;

        public Bridge(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onDownloadStart(long taskId) {
        }

        @Override
        public void onDownloadCreate(long taskId) {
        }

        @Override
        public void onDownloadCompleted(DownloadTaskWrapper info) {
            // A null listener counts as a good file. Otherwise onFinished decides: true sends
            // onSuccess with the file name to every reporter, and false reports the failure cause
            // "verify".
            if (listener == null || listener.onFinished(info.taskId, info.fileName)) {
                for (DownloadReporter reporter : reporters) {
                    reporter.onSuccess(info.taskId, info.fileName);
                }
            } else {
                fail(info.taskId, "verify");
            }
        }

        @Override
        public void onDownloadFailed(DownloadTaskWrapper info) {
            // Prefers apollo's failure message; without one the HTTP code becomes the cause, so
            // 404 gives "404".
            fail(info.taskId, info.failMsg != null ? info.failMsg : String.valueOf(info.httpCode));
        }

        @Override
        public void onDownloadWaiting(DownloadTaskWrapper info) {
        }

        @Override
        public void onDownloadPaused(DownloadTaskWrapper info) {
        }

        @Override
        public void onDownloadCancelled(DownloadTaskWrapper info) {
            // A cancelled download reaches reporters as a failure with cause "cancelled"; start,
            // create, waiting, paused and pending events are dropped.
            fail(info.taskId, "cancelled");
        }

        @Override
        public void onDownloadPending(long taskId) {
        }

        @Override
        public void onProgressChanged(DownloadTaskWrapper info) {
            for (DownloadReporter reporter : reporters) {
                reporter.onProgress(info.taskId, info.currentBytes, info.totalBytes);
            }
        }

        public void fail(long id, String cause) {
            for (DownloadReporter reporter : reporters) {
                reporter.onFailure(id, cause);
            }
        }
    }
}
