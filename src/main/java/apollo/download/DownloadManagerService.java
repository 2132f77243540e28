/*
 * Keeps an in-memory table of download tasks in step with the rows of the download content
 * provider, and drives their execution. A content observer calls scheduleRefresh, which queues
 * message 1 on a background HandlerThread; its callback runs refreshDownloads while holding the
 * downloads monitor. Each refresh loads or creates a task per row, deletes rows flagged deleted,
 * and tries to start or enqueue the rest. It then cancels tasks whose rows have gone, hands
 * unfinished tasks to the dispatcher and schedules a job for the nearest pending wait.
 */
package apollo.download;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import androidx.collection.LongSparseArray;
import org.json.JSONException;
import service.DownloadServiceRef;

public class DownloadManagerService {
    /**
     * Created by the first getInstance call; later calls return it and ignore their argument, so
     * attachService is how a new Service reaches it.
     */
    public static DownloadManagerService instance = null;
    /**
     * Keyed by the provider's "_id" value; a key is added when its row is first seen and removed
     * only through cancelDownload.
     */
    public final LongSparseArray<DownloadTask> downloads = new LongSparseArray<>();
    public Service service;
    public Context context;
    public SystemHelper helper;
    public HandlerThread updateThread;
    public Handler updateHandler;
    public DownloadAlarmHelper alarmHelper;
    public DownloadDispatcher dispatcher;
    public DownloadObserver observer;
    public ExecutorService executorService = null;
    public LongSparseArray<DownloadTask> scheduledDownloads = new LongSparseArray<>();
    /**
     * Ids of tasks seen with status 200. In this class entries are only added, so after the pass
     * that records it, such a task is left out of every later dispatch.
     */
    public List finishedIds = new ArrayList();
    public Handler.Callback messageCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            synchronized (downloads) {
                refreshDownloads();
                return true;
            }
        }
    };

    public DownloadManagerService(Service service) {
        this.service = service;
        this.context = service.getApplicationContext();
        this.executorService = createExecutorService();
        if (helper == null) {
            this.helper = new SystemHelper(this.context);
        }

        DownloadManager.getInstance(this.context).getCallback();
        this.updateThread = new HandlerThread("UpdateThread");
        this.updateThread.start();
        this.updateHandler = new Handler(updateThread.getLooper(), messageCallback);
        this.alarmHelper = new DownloadAlarmHelper(this.context);
        DownloadManager.getInstance(this.context).getObserver();
        this.dispatcher = new DownloadDispatcher(this.service, this.helper, null);
        this.observer = new DownloadObserver();
        // Registered last, with descendants included, so a change to any URI under the content URI
        // also triggers a refresh.
        this.context.getContentResolver().registerContentObserver(DownloadUris.getContentUri(this.context), true, this.observer);
    }

    public static DownloadManagerService getInstance(Service service) {
        synchronized (DownloadManagerService.class) {
            if (instance == null) {
                instance = new DownloadManagerService(service);
            }

            return instance;
        }
    }

    /**
     * Builds the task from the cursor's current row and stores it in downloads before the create
     * broadcast goes out.
     */
    public final DownloadTask createDownload(DownloadTask.TaskLoader downloadTaskFactory, long now) throws JSONException {
        DownloadTask info = downloadTaskFactory.createTask(this.context, this.helper, null);
        this.downloads.put(info.downloadId, info);
        info.broadcastAction("download_create");
        return info;
    }

    public void stopNotifications() {
        if (this.alarmHelper != null) {
            this.alarmHelper.stop();
        }

    }

    /**
     * Expects downloadId to be present in downloads. A status of 192 is rewritten to 490 first, so
     * both the cancel broadcast and the status sent last carry the new value.
     */
    public final void cancelDownload(long downloadId) {
        DownloadTask info = downloads.get(downloadId);
        if (info.status == 192) {
            info.status = 490;
        }

        info.broadcastAction("download_cancel");
        this.dispatcher.cancel(downloadId);
        this.helper.cancelNotification(downloadId);
        downloads.remove(info.downloadId);
        // Elapsed time since the task started, e.g. startTime 1000 and now 4000 give 3000 ms.
        long timeRan = System.currentTimeMillis() - info.startTime;
        DownloadBroadcasts.sendStatus(this.context, downloadId, info.status, info.filePath, info.uri, info.mimeType, info.etag, timeRan);

    }

    public void attachService(Service service) {
        this.service = service;
        if (this.dispatcher != null) {
            this.dispatcher.setService(this.service);
        }

    }

    public final synchronized void onDownloadUpdated(DownloadTask downloadInfo, int changedCode) {
    }

    public final boolean shouldAutoCallback(DownloadTask di) {
        return di.status == 200;
    }

    public void scheduleRefresh() {
        // Dropping any still-queued message first collapses a burst of change notifications into
        // one pending refresh.
        this.updateHandler.removeMessages(1);
        this.updateHandler.obtainMessage(1).sendToTarget();
    }

    public final ExecutorService createExecutorService() {
        // 30 core and maximum threads with an unbounded queue: at most 30 tasks run at once and
        // further ones wait; core timeout lets idle threads end after 10 seconds.
        ThreadPoolExecutor es = new ThreadPoolExecutor(30, 30, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue());
        es.allowCoreThreadTimeOut(true);
        return es;
    }

    public final boolean refreshDownloads() {
        long now = this.helper.currentTimeMillis();
        // Starts with every known id; each id found in the cursor is removed, and whatever is left
        // has lost its row and gets cancelled.
        Set idSet = new HashSet();

        for (int i = 0; i < this.downloads.size(); ++i) {
            idSet.add(this.downloads.keyAt(i));
        }
        boolean multiDownloadsRunning = false;
        ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(DownloadUris.getContentUri(this.context), null, null, null, null);
        if (cursor == null) {
            // Without a cursor the pass stops here: nothing is cancelled, dispatched or scheduled.
            return false;
        }
        long nextActionMillis = Long.MAX_VALUE;
        try {
            DownloadTask.TaskLoader downloadTaskFactory = new DownloadTask.TaskLoader(contentResolver, cursor);
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                long scanTime;
                long id = cursor.getLong(idColumn);
                idSet.remove(id);
                DownloadTask downloadInfo = this.downloads.get(id);
                if (downloadInfo != null) {
                    downloadTaskFactory.populateTask(downloadInfo);
                } else {
                    downloadInfo = createDownload(downloadTaskFactory, now);
                }

                if (downloadInfo.deleted) {
                    // The task stays in downloads during this pass; once its row is gone, a later
                    // refresh finds its id left over and cancels it.
                    contentResolver.delete(downloadInfo.getDownloadUri(), null, null);
                    onDownloadUpdated(downloadInfo, 1);
                } else {
                    // Both calls run for each task and their results are ORed, so the method
                    // returns true if either call returned true for any task.
                    boolean downloadRunning =  downloadInfo.tryStart(this.executorService);
                    multiDownloadsRunning |= downloadRunning;
                    downloadRunning = downloadInfo.tryEnqueue(this.alarmHelper);
                    multiDownloadsRunning |= downloadRunning;
                }

                scanTime = downloadInfo.getRemainingWaitTime(now);
                // Zero and Long.MAX_VALUE are skipped; e.g. waits of 5000 and 2000 leave
                // nextActionMillis at 2000.
                if (scanTime != Long.MAX_VALUE && scanTime != 0L) {
                    nextActionMillis = Math.min(scanTime, nextActionMillis);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The rows after the failing one are still in the database, so they are not cancelled.
            while (cursor.moveToNext()) {
                idSet.remove(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
            }
        } finally {
            cursor.close();
        }

        // Downloads that are no longer in the database are cancelled.
        Iterator it = idSet.iterator();

        while (it.hasNext()) {
            Long l = (Long) it.next();
            cancelDownload(l);
        }

        scheduledDownloads.clear();
        if (downloads != null) {
            for (int i = 0; i < this.downloads.size(); ++i) {
                DownloadTask downloadInfo = this.downloads.valueAt(i);
                if (!finishedIds.contains(downloadInfo.downloadId)) {
                    if (shouldAutoCallback(downloadInfo)) {
                        finishedIds.add(downloadInfo.downloadId);
                    }

                    scheduledDownloads.put(downloadInfo.downloadId, downloads.get(downloadInfo.downloadId));
                }
            }
        }

        this.dispatcher.dispatch(scheduledDownloads);
        if (nextActionMillis > 0L && nextActionMillis < Long.MAX_VALUE) {
            JobScheduler js = (JobScheduler) this.context.getSystemService("jobscheduler");
            // Because the job id is fixed, each schedule call replaces a still-pending job with
            // that id, so only the nearest wait from the latest pass is kept.
            JobInfo job = (new JobInfo.Builder(2097408, new ComponentName(this.context.getPackageName(), DownloadServiceRef.jobServiceClass().getName()))).setMinimumLatency(nextActionMillis).build();
            if (js != null) {
                js.schedule(job);
            }
        }

        return multiDownloadsRunning;
    }

    public class DownloadObserver extends ContentObserver {
        public DownloadObserver() {
            // The no-argument Handler uses the constructing thread's Looper, so onChange is
            // delivered there and the service must be built on a thread that has one.
            super(new Handler());
        }

        public void onChange(boolean selfChange) {
            DownloadManagerService.this.scheduleRefresh();
        }
    }
}
