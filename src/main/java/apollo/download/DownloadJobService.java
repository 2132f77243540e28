/*
 * Starting the job asks the DownloadManagerService singleton to schedule a refresh. Returning true
 * keeps the job marked as running, and the false from onStopJob asks for no reschedule.
 */
package apollo.download;

import android.app.job.JobParameters;
import android.app.job.JobService;

public abstract class DownloadJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters parameters) {
        DownloadManagerService.getInstance(this).scheduleRefresh();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
