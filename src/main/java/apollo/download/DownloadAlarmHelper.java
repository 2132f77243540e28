/*
 * Keeps at most one pending refresh per task on the main looper, using the task itself as the
 * message token; when it fires, it asks the running DownloadManagerService, if there is one, to
 * refresh.
 */
package apollo.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Schedules resumable download tasks: a refresh when a waiting task's retry time comes. */
public class DownloadAlarmHelper {

    /** The scheduling service SdkRegistry.getService() would hand out. */
    public interface Service {
    }

    public final Context context;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadAlarmHelper(Context context) {
        this.context = context;
    }

    /**
     * A task waiting for its retry time gets one refresh of the download service when that time
     * comes; a later call for the same task replaces the earlier one. Tasks due now or never are
     * left to the refresh that is running.
     */
    public void schedule(final DownloadTask task) {
        long wait = task.getRemainingWaitTime(task.systemInfo.currentTimeMillis());
        // Removing by the task token first lets a new call replace an earlier one, even when this
        // call then posts nothing.
        handler.removeCallbacksAndMessages(task);
        if (wait <= 0 || wait == Long.MAX_VALUE) {
            return;
        }
        // Uptime does not advance in deep sleep, so the refresh may come later than the wall-clock
        // retry time.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                DownloadManagerService service = DownloadManagerService.instance;
                if (service != null) {
                    service.scheduleRefresh();
                }
            }
        }, task, SystemClock.uptimeMillis() + wait);
    }

    /** Drops every scheduled refresh. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
