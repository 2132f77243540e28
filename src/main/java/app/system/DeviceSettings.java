/*
 * Answers device-state questions through the SdkFacade context. isNetworkAvailable is true only
 * when an active network exists and reports itself connected.
 */
package app.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.SdkFacade;

/** Device state the SDK parts read. */
public final class DeviceSettings {

    private DeviceSettings() {
    }

    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) SdkFacade.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
