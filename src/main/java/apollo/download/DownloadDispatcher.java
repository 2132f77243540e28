/*
 * Runs over a snapshot of tasks: active ones whose visibility allows it get an ongoing progress
 * notification keyed by their download id, and the others lose theirs. When no task is active, the
 * foreground service is stopped and its notification removed. setService lets the service be
 * swapped or cleared, and a null service is simply not stopped.
 */
package apollo.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

/**
 * Shows one progress notification per visible active download and stops the download service
 * once nothing is active.
 */
public class DownloadDispatcher {
    public Service service;
    public final SystemHelper helper;
    public final ManagerCallback callback;

    public DownloadDispatcher(Service service, SystemHelper helper, ManagerCallback callback) {
        this.service = service;
        this.helper = helper;
        this.callback = callback;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void cancel(long downloadId) {
        helper.cancelNotification(downloadId);
    }

    /**
     * Pending and running tasks (190, 192) are active; visibility 2 hides a task's notification.
     */
    public void dispatch(LongSparseArray<DownloadTask> tasks) {
        int active = 0;
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask task = tasks.valueAt(i);
            if (task.status == 190 || task.status == 192) {
                active++;
                if (task.visibility != 2) {
                    notify(task);
                }
            } else {
                // Any status other than 190 or 192, including paused or waiting ones, removes the
                // notification.
                helper.cancelNotification(task.downloadId);
            }
        }
        // Hidden tasks still count as active, so a visibility-2 download keeps the service alive
        // without a notification.
        if (active == 0 && service != null) {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        }
    }

    public final void notify(DownloadTask task) {
        if (helper.notificationManager == null) {
            return;
        }
        // Creating a channel that already exists with the same values does nothing, so repeating
        // it on every update changes nothing.
        helper.notificationManager.createNotificationChannel(new NotificationChannel("download_service_id",
                "Download Service", NotificationManager.IMPORTANCE_LOW));
        // Example: 512 of 2048 bytes gives 25; an unknown total (0 or less) shows an indeterminate
        // bar at 0.
        int percent = task.totalBytes > 0 ? (int) (task.currentBytes * 100 / task.totalBytes) : 0;
        Notification notification = new Notification.Builder(helper.context, "download_service_id")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(TextUtils.isEmpty(task.title) ? task.uri : task.title)
                .setProgress(100, percent, task.totalBytes <= 0)
                .setOngoing(true)
                .build();
        helper.notificationManager.notify((int) task.downloadId, notification);
    }
}
