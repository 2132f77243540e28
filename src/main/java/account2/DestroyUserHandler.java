/*
 * Starts account deletion when its channel is listened to. Progress goes through a
 * DestroyUserCallback bound to the listener's sink, and the callback is forgotten on cancel.
 */
package account2;

import account.AccountManager;
import app.core.SdkFacade;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

/**
 * Destroy-user handler: deletes the account through AccountManager.deregister.
 */
public final class DestroyUserHandler implements StreamHandler {

    public LoginCallback listener;

    @Override
    public void onListen(Object data, EventSink events) {
        // Each listen creates a fresh callback and starts a new deregister call. The field keeps
        // only the latest callback.
        this.listener = new DestroyUserCallback(events);

        // Results come back only through the callback, and the context comes from SdkFacade rather
        // than the channel.
        AccountManager.deregister(SdkFacade.getContext(), listener);
    }

    @Override
    public void onCancel(Object data) {
        // Clearing the field does not take back the callback already passed to deregister.
        if (this.listener != null) {
            this.listener = null;
        }
    }
}
