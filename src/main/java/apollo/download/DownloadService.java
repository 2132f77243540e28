/*
 * Runs download work as a foreground service. Each start command touches the DownloadManager
 * observer and makes sure a low-importance channel exists. It then promotes the service to the
 * foreground with a download icon, registers with DownloadManagerService and schedules a refresh.
 * On destroy it detaches from DownloadManagerService and stops its notifications. Returning 1
 * (START_STICKY) asks the system to restart the service after it is killed.
 */
package apollo.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloadService extends Service {
   public final synchronized String createChannel() {
      NotificationManager systemService = (NotificationManager)this.getSystemService("notification");
      NotificationChannel channel = new NotificationChannel("download_service_id", "Download Service", 2);
      if (systemService != null) {
         systemService.createNotificationChannel(channel);
      }

      return "download_service_id";
   }

   public void onDestroy() {
      super.onDestroy();
      DownloadManagerService.getInstance(this).attachService(null);
      DownloadManagerService.getInstance(this).stopNotifications();
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      DownloadManager.getInstance(this).getObserver();
      String id = this.createChannel();
      Notification.Builder builder = new Notification.Builder(this, id);
      Notification notification = builder.setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).build();
      this.startForeground(1000000, notification);
      DownloadManagerService.getInstance(this).attachService(this);
      DownloadManagerService.getInstance(this).scheduleRefresh();
      return 1;
   }

   public IBinder onBind(Intent intent) {
      return null;
   }
}
