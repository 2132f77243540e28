/*
 * Completes a phone login. When Flutter listens with a phoneVerifyCode, the code goes to the
 * LoginHandler stored by PhoneLoginCodeHandler, together with a listener that streams the outcome
 * back. This depends on that earlier step having created a handler. An empty or missing code fails
 * before the handler is looked up, and each error path ends the stream after the error is sent.
 */
package account2;

import pandora.account.AccountMapper;
import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import login.LoginHandler;
import login.LoginListener;
import plugin.LoginErrorCode;
import bolts.Task;

import java.util.Map;

public final class PhoneVerifyCodeHandler implements EventChannel.StreamHandler {
    public LoginListener loginListener;

    @Override
    public void onListen(Object obj, EventChannel.EventSink eventSink) {
        // The listener is replaced on each listen and held in this field until onCancel clears it.
        this.loginListener = new VerifyCodeListenerAdapter(eventSink);
        Map map = obj instanceof Map ? (Map) obj : null;
        Object codeValue = map != null ? map.get("phoneVerifyCode") : null;
        String verifyCode = codeValue instanceof String ? (String) codeValue : null;
        // Both a missing key and an empty string give the verify-code-null error.
        if (verifyCode == null || verifyCode.length() == 0) {
            LoginErrorCode loginErrorCode = LoginErrorCode.LOGIN_ERROR_VERIFY_CODE_IS_NULL;
            AccountMapper.errorAsync(eventSink, String.valueOf(loginErrorCode.getCode()), loginErrorCode.getMessage(), null)
                .continueWith(task -> endStreamAfterEmptyCode(eventSink, task));
            return;
        }
        LoginHandler loginApi = PhoneLoginCodeHandler.INSTANCE.getLoginApi();
        if (loginApi != null) {
            loginApi.handleCallback(verifyCode, this.loginListener);
        } else {
            LoginErrorCode loginErrorCode2 = LoginErrorCode.LOGIN_ERROR_API_IS_NULL;
            AccountMapper.errorAsync(eventSink, String.valueOf(loginErrorCode2.getCode()), loginErrorCode2.getMessage(), null)
                .continueWith(task -> endStreamAfterNoApi(eventSink, task));
        }
    }

    public static final Unit endStreamAfterEmptyCode(EventChannel.EventSink eventSink, Task task) {
        eventSink.endOfStream();
        return Unit.INSTANCE;
    }

    public static final Unit endStreamAfterNoApi(EventChannel.EventSink eventSink, Task task) {
        eventSink.endOfStream();
        return Unit.INSTANCE;
    }

    @Override
    public void onCancel(Object obj) {
        if (this.loginListener != null) {
            this.loginListener = null;
        }
        // Cancelling drops the shared handler, so the next phone login creates a new one instead
        // of reusing this one.
        PhoneLoginCodeHandler.INSTANCE.setLoginApi(null);
    }
}
