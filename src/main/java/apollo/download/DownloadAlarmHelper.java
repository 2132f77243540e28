package apollo.download;

import android.content.Context;

/** Schedules resumable download tasks (written out by the download-manager issue). */
public class DownloadAlarmHelper {

    /** The scheduling service SdkRegistry.getService() would hand out. */
    public interface Service {
    }

    public final Context context;

    public DownloadAlarmHelper(Context context) {
        this.context = context;
    }
}
