package account2;

import account.AccountManager;
import app.core.SdkFacade;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

/**
 * Handles Account operations.
 */
public final class AccountInfoHandler implements StreamHandler {

    public LoginCallback listener;

    @Override
    public void onListen(Object data, EventSink events) {
        this.listener = new AccountInfoCallback(events);

        // Every listen fetches the user info through AccountManager. Results arrive on
        // AccountInfoCallback, which never ends the stream.
        AccountManager.getUserInfo(SdkFacade.getContext(), listener);
    }

    @Override
    public void onCancel(Object data) {
        if (this.listener != null) {
            this.listener = null;
        }
    }

}
