/*
 * Forwards only broadcasts whose action equals CloudManager.actionName, as
 * SyncTrigger.NETWORK_CHANGED; a null intent gives a null action, which TextUtils.equals matches
 * only when actionName is also null.
 */
package app.experiment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cache.CloudManager;

public final class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (TextUtils.equals(CloudManager.actionName, action)) {
            CloudManager.dispatchMessage(SyncTrigger.NETWORK_CHANGED);
        }
    }
}
