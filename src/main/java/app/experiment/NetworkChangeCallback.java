package app.experiment;

import android.net.ConnectivityManager;
import android.net.Network;

import cache.CloudManager;

/**
 * Dispatches NETWORK_CHANGED once for each network that becomes available, so it can fire more
 * than once.
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        super.onAvailable(network);
        CloudManager.dispatchMessage(SyncTrigger.NETWORK_CHANGED);
    }
}
