/*
 * Wraps Android system services for time, connectivity, roaming, notifications and the download
 * size limit, using the context it is built with. The NotificationManager is fetched once in the
 * constructor, while ConnectivityManager is looked up on each call.
 */
package apollo.download;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class SystemHelper {

    public Context context;

    public NotificationManager notificationManager;

    public SystemHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * preferNetwork is unused. Returns the active network, or null when there is no
     * ConnectivityManager or no active network.
     */
    public NetworkInfo getActiveNetworkInfo(int preferNetwork) {
        Context ctx = context;
        ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.
                CONNECTIVITY_SERVICE);
        if (conn == null) {
            return null;
        }
        return conn.getActiveNetworkInfo();
    }

    /**
     * The id is cast to int, so only its low 32 bits select the notification.
     */
    public void cancelNotification(long identifier) {
        notificationManager.cancel((int) identifier);
    }

    /**
     * Delegates to DownloadManager.getMaxBytes, a fixed 2048 MiB.
     */
    public Long getMaxBytes() {
        return DownloadManager.getMaxBytes(context);
    }

    /**
     * True only when the active network is mobile and telephony reports roaming; a missing
     * ConnectivityManager or no active network gives false.
     */
    public boolean isMobileRoaming() {
        Context ctx = context;
        ConnectivityManager conn = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn == null) {
            return false;
        }
        NetworkInfo info = conn.getActiveNetworkInfo();
        boolean isMobile = info != null &&
                info.getType() == ConnectivityManager.TYPE_MOBILE;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return isMobile && tm.isNetworkRoaming();
    }

}
