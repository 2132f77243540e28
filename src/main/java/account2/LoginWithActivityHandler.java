/*
 * Starts an activity-based login each time Flutter listens, using an Activity that must be
 * supplied through setActivity beforehand. Stage events flow to a LoginWithActivityCallback bound
 * to that listener's sink.
 */
package account2;

import activitylogin.ActivityLogin;
import android.app.Activity;
import plugin.LoginErrorCode;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import java.util.concurrent.atomic.AtomicReference;
import kotlin.Unit;
import login.LoginListener;
import pandora.account.AccountMapper;

/**
 * Handler with provided activity context.
 */
public final class LoginWithActivityHandler implements StreamHandler {

    /**
     * Set by setActivity and cleared by onCancel, so each new listen needs the activity set again.
     */
    public final AtomicReference activityRef = new AtomicReference<Activity>(null);

    public LoginListener listener;

    @Override
    public void onListen(Object data, EventSink events) {
        Activity activity = (Activity) activityRef.get();
        if (activity == null) {
            LoginErrorCode errCode = LoginErrorCode.LOGIN_ERROR_ACTIVITY_NULL;
            // Without an activity the listener gets an error carrying the
            // LOGIN_ERROR_ACTIVITY_NULL code as a string and its message, and the stream ends once
            // that error is sent.
            AccountMapper.errorAsync(events, String.valueOf(errCode.getCode()), errCode.getMessage(), null).continueWith(t ->{
                events.endOfStream();
                return Unit.INSTANCE;
            });
            return;
        }

        this.listener = new LoginWithActivityCallback(events);
        new ActivityLogin(activity).login(listener);
    }

    @Override
    public void onCancel(Object data) {
        if (this.listener != null) {
            this.listener = null;
        }
        activityRef.set(null);
    }

    public final void setActivity(Activity activity) {
        activityRef.set(activity);
    }
}
