/*
 * Bridges an event channel to anonymous login. When the channel is listened to, it wraps the sink
 * in a LoginStatusCallback, asks the LoginHandler factory for the type-11 handler and gives it
 * that callback. When the channel is cancelled, it clears the stored field.
 */
package account2;

import app.core.SdkFacade;
import app.error.CodedException;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import login.LoginHandler;
import login.LoginListener;

/**
 * Anonymous login: registers a new anonymous account (login type 11) when the stream is listened to.
 */
public final class AnonymousLoginHandler implements StreamHandler {

    public LoginListener listener;

    @Override
    public void onListen(Object data, EventSink events) {
        // The listener is created before the handler lookup, so the field is set even when no
        // handler is returned.
        listener = new LoginStatusCallback(events);
        LoginHandler handler;
        try {
            // A CodedException from the factory is swallowed and treated the same as no handler,
            // so no error reaches the stream.
            handler = LoginHandler.LoginFactory.create(SdkFacade.getContext(), 11);
        } catch (CodedException e) {
            handler = null;
        }
        // If the factory returns null, nothing is registered and this stream stays silent.
        if (handler != null) {
            handler.setCallback(listener);
        }
    }

    @Override
    public void onCancel(Object data) {
        // Clearing the field does not take back the callback object already handed to the handler.
        if (this.listener != null) {
            this.listener = null;
        }
    }
}
