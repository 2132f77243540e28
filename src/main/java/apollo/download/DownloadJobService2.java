/*
 * A scheduled job that, when started, sends this package's wake-up broadcast explicitly to the
 * download service's class and returns false, so the job ends at once; a stop asks for no
 * reschedule.
 */
package apollo.download;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import service.DownloadServiceRef;

public abstract class DownloadJobService2 extends JobService {
   @Override
   public boolean onStartJob(JobParameters params) {
      Intent intent = new Intent(DownloadConstants.getWakeupAction(this.getPackageName()));
      intent.setClassName(this.getPackageName(), DownloadServiceRef.downloadServiceClass().getName());
      intent.setPackage(this.getPackageName());
      this.sendBroadcast(intent);
      return false;
   }

   @Override
   public boolean onStopJob(JobParameters jobParameters) {
      return false;
   }
}
