/*
 * Turns download broadcasts into callback calls and restarts the download service on storage and
 * network events. createFilter builds the filter this receiver is registered with. In onReceive, a
 * media-mounted broadcast, or a connectivity broadcast whose network is connected, calls
 * ensureServiceRunning(true) on a new thread. Every other action must carry an
 * "extra_download_task_wrapper" extra. That wrapper goes first to the DownloadManager's global
 * listeners and then to the listeners registered for its taskId.
 */
package apollo.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

import download.DownloadTaskWrapper;

/** Receiver for download state changes and callbacks. */
public class DownloadReceiver extends BroadcastReceiver {

    /** Create filter for download related events. */
    public IntentFilter createFilter() {
        // The custom actions carry a task wrapper. The connectivity and media-mounted actions
        // restart the service.
        IntentFilter filter = new IntentFilter("download_completed");
        filter.addAction("download_failed");
        filter.addAction("download_progress_changed");
        filter.addAction("download_waiting");
        filter.addAction("paused_by_user");
        filter.addAction("download_cancel");
        filter.addAction("download_create");
        filter.addAction("download_start");
        filter.addAction("download_pending");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        
        return filter;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // A null intent or a null or empty action is dropped without any work.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null || "".equals(action)) {
            return;
        }else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // ensureServiceRunning runs on a separate thread so onReceive returns without waiting
            // for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.getInstance(context).ensureServiceRunning(true);
                }
            }).start();

        }else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            // Only a connected network restarts the service; disconnection broadcasts are ignored.
            final NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DownloadManager.getInstance(context).ensureServiceRunning(true);
                    }
                }).start();
            }
        }else {
            // Custom actions without the task wrapper extra reach no listener.
            DownloadTaskWrapper downloadInfo = intent.getParcelableExtra("extra_download_task_wrapper");

            if (downloadInfo == null) {
                return;
            }

            DownloadManager manager = DownloadManager.getInstance(context);

            // Global listeners are notified before the listeners registered for this task's id.
            List<DownloadCallback> listeners = manager.getListeners();
            dispatchToListeners(action,downloadInfo,listeners);

            // getIdListeners maps a taskId to the callbacks registered for that one task; a task
            // with no entry gets only the global dispatch.
            listeners = manager.getIdListeners().get(downloadInfo.taskId);

            if (listeners != null) {
                dispatchToListeners(action,downloadInfo,listeners);
            }

        }
    }

    /**
     * Maps each action string to one callback method. An action matching none of them calls
     * nothing. Create, start and pending pass only downloadInfo.taskId.
     */
    public final void dispatchToListeners(String action, DownloadTaskWrapper downloadInfo, List<DownloadCallback> listeners) {

        for (DownloadCallback callback: listeners) {
            if (callback == null) {
                return;
            }else if(action.equals("download_completed")) {
                callback.onDownloadCompleted(downloadInfo);
            }else if (action.equals("download_failed")) {
                callback.onDownloadFailed(downloadInfo);
            }else if (action.equals("download_progress_changed")) {
                callback.onProgressChanged(downloadInfo);
            }else if (action.equals("download_waiting")) {
                callback.onDownloadWaiting(downloadInfo);
            }else if (action.equals("paused_by_user")) {
                callback.onDownloadPaused(downloadInfo);
            }else if (action.equals("download_cancel")) {
                callback.onDownloadCancelled(downloadInfo);
            }else if (action.equals("download_create")) {
                callback.onDownloadCreate(downloadInfo.taskId);
            }else if (action.equals("download_start")) {
                callback.onDownloadStart(downloadInfo.taskId);
            }else if (action.equals("download_pending")) {
                callback.onDownloadPending(downloadInfo.taskId);
            }
        }
    }
}
