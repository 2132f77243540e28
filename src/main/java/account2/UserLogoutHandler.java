/*
 * Streams the progress of a logout to Flutter: each time the Dart side listens, a new
 * LogoutCallbackAdapter wraps the event sink, is kept in logoutCallback and is handed to
 * AccountManager.logout with the SDK's context, so every listen starts a fresh logout.
 */
package account2;

import account.AccountManager;
import app.core.SdkFacade;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel;

/**
 * Starts logout as soon as the Dart side listens. LogoutCallbackAdapter forwards the progress to
 * the stream.
 */
public final class UserLogoutHandler implements EventChannel.StreamHandler {
    public LoginCallback logoutCallback;

    @Override
    public void onListen(Object obj, EventChannel.EventSink eventSink) {
        LoginCallback loginCallback = new LogoutCallbackAdapter(eventSink);
        logoutCallback = loginCallback;
        AccountManager.logout(SdkFacade.getContext(), loginCallback);
    }

    @Override
    public void onCancel(Object obj) {
        // Cancelling only drops this handler's reference. Nothing is sent to AccountManager.
        if (logoutCallback != null) {
            logoutCallback = null;
        }
    }
}
