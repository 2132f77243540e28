package app.device;

import android.content.Context;

import app.network.NetworkUtils;

/** Whether a download may start now. */
public abstract class DownloadBroadcasts {

    /** True when a network is connected. */
    public static boolean isDownloadAllowed(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }
}
