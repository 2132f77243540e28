/*
 * Runs one-tap login when its channel is listened to. Without an activity it sends
 * LOGIN_ERROR_ACTIVITY_NULL and closes the stream. Otherwise it asks the LoginHandler factory for
 * the type-15 handler and calls login with a LoginWithActivityCallback bound to the sink.
 * setActivity supplies the activity at registration, and onCancel clears it.
 */
package account2;

import android.app.Activity;

import app.error.CodedException;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import kotlin.Unit;
import login.LoginHandler;
import login.LoginListener;
import pandora.account.AccountMapper;
import plugin.LoginErrorCode;

import java.util.concurrent.atomic.AtomicReference;

/**
 * One-tap login: the access-token sign-in (type 15) hands back a token and the account logs in
 * with it. Events as LoginWithActivityCallback sends them.
 */
public final class QuickLoginHandler implements StreamHandler {

    /**
     * The activity is written by setActivity during registration, which runs on
     * Task.BACKGROUND_EXECUTOR, and read later by onListen.
     */
    public final AtomicReference<Activity> activityRef = new AtomicReference<>(null);

    public LoginListener listener;

    @Override
    public void onListen(Object data, EventSink events) {
        Activity activity = activityRef.get();
        if (activity == null) {
            LoginErrorCode errCode = LoginErrorCode.LOGIN_ERROR_ACTIVITY_NULL;
            // The error is sent first, and the stream ends only after it is delivered. No listener
            // is created on this path.
            AccountMapper.errorAsync(events, String.valueOf(errCode.getCode()), errCode.getMessage(), null).continueWith(t -> {
                events.endOfStream();
                return Unit.INSTANCE;
            });
            return;
        }
        this.listener = new LoginWithActivityCallback(events);
        try {
            LoginHandler handler = LoginHandler.LoginFactory.create(activity, 15);
            if (handler != null) {
                // The handler gets a null bundle, so only the listener carries anything. If the
                // factory returns null, nothing is sent and the stream stays open.
                handler.login(null, listener);
            }
        } catch (CodedException e) {
            // Factory errors reach Dart through the same callback as login failures, carrying the
            // exception's code and message.
            listener.onLoginFailed(e.code, e.getMessage());
        }
    }

    @Override
    public void onCancel(Object data) {
        this.listener = null;
        // Cancel also drops the activity, so listening again without a new setActivity call hits
        // the activity-null error.
        activityRef.set(null);
    }

    public final void setActivity(Activity activity) {
        activityRef.set(activity);
    }
}
