/*
 * Starts a phone-number login when Flutter listens on its event channel. It checks for a supplied
 * Activity, creates the shared LoginHandler on first use, reads phoneNumber and phoneCountryCode
 * from the listen arguments, and hands them to the handler with a listener that streams progress
 * back. loginApi and loginListener are static, so PhoneVerifyCodeHandler later uses the same
 * handler through INSTANCE to submit the code. setActivity must run before onListen; otherwise the
 * stream gets an activity-null error and closes.
 */
package account2;

import android.app.Activity;
import android.os.Bundle;

import app.error.CodedException;
import pandora.account.AccountMapper;
import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import login.LoginHandler;
import login.LoginListener;
import plugin.LoginErrorCode;
import bolts.Task;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final class PhoneLoginCodeHandler implements EventChannel.StreamHandler {
    public static LoginListener loginListener;
    public static LoginHandler loginApi;
    public static final PhoneLoginCodeHandler INSTANCE = new PhoneLoginCodeHandler();
    /**
     * An AtomicReference makes an Activity set on one thread visible to onListen on another.
     */
    public static final AtomicReference<Activity> activityRef = new AtomicReference<>(null);

    @Override
    public void onListen(Object obj, EventChannel.EventSink eventSink) {
        // The listener is replaced on every listen, before any check, even when the request then
        // fails.
        loginListener = new PhoneLoginListenerAdapter(eventSink);
        Activity activity = activityRef.get();
        if (activity == null) {
            LoginErrorCode loginErrorCode = LoginErrorCode.LOGIN_ERROR_ACTIVITY_NULL;
            AccountMapper.errorAsync(eventSink, String.valueOf(loginErrorCode.getCode()), loginErrorCode.getMessage(), null)
                .continueWith(task -> endStreamAfterNoActivity(eventSink, task));
            return;
        }
        // The handler is created once and reused across listens until
        // PhoneVerifyCodeHandler.onCancel resets it through setLoginApi(null).
        if (loginApi == null) {
            try {
                loginApi = LoginHandler.LoginFactory.create(activity, 8);
            } catch (CodedException e) {
                // A failed creation leaves loginApi null. The input checks still run, and if they
                // pass nothing is sent and the stream stays open.
                loginApi = null;
            }
        }
        // Non-Map arguments, missing keys and non-String values all become null, so they fail the
        // emptiness check below.
        Map map = obj instanceof Map ? (Map) obj : null;
        Object phoneNumberValue = map != null ? map.get("phoneNumber") : null;
        String phoneNumber = phoneNumberValue instanceof String ? (String) phoneNumberValue : null;
        Object countryCodeValue = map != null ? map.get("phoneCountryCode") : null;
        String countryCode = countryCodeValue instanceof String ? (String) countryCodeValue : null;
        if ((phoneNumber == null || phoneNumber.length() == 0) || (countryCode == null || countryCode.length() == 0)) {
            AccountMapper.errorAsync(eventSink, null, "phoneNumber or phoneCountryCode is null or empty", null)
                .continueWith(task -> endStreamAfterEmptyInput(eventSink, task));
            return;
        }
        LoginHandler loginHandler = loginApi;
        if (loginHandler != null) {
            // The Bundle carries the number under user_name and the country code under
            // nation_code.
            Bundle bundle = new Bundle();
            bundle.putString("user_name", phoneNumber);
            bundle.putString("nation_code", countryCode);
            loginHandler.login(bundle, loginListener);
        }
    }

    public static final Unit endStreamAfterNoActivity(EventChannel.EventSink eventSink, Task task) {
        eventSink.endOfStream();
        return Unit.INSTANCE;
    }

    public static final Unit endStreamAfterEmptyInput(EventChannel.EventSink eventSink, Task task) {
        eventSink.endOfStream();
        return Unit.INSTANCE;
    }

    @Override
    public void onCancel(Object obj) {
        if (loginListener != null) {
            loginListener = null;
        }
        // Clearing the Activity means the next listen fails with the activity-null error until
        // setActivity is called again.
        activityRef.set(null);
    }

    public final LoginHandler getLoginApi() {
        return loginApi;
    }

    public final void setActivity(Activity activity) {
        activityRef.set(activity);
    }

    public final void setLoginApi(LoginHandler loginHandler) {
        loginApi = loginHandler;
    }
}
