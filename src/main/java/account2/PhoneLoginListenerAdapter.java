/*
 * Forwards login-listener callbacks to a Flutter event sink as maps keyed by
 * loginResultProtocolCode. The codes are 100 for pre-prepare and 102 for pre-login, both with
 * loginType, 101 when preparation ends, 103 on success with the account map, and 104 on failure
 * with errCode and errMsg. Failures are sent as success events, not stream errors. Success and
 * failure are the only terminal callbacks: each ends the stream after its own send completes.
 */
package account2;

import android.util.ArrayMap;

import app.profile.Account;
import pandora.account.AccountMapper;
import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import login.LoginListener;
import bolts.Task;

public final class PhoneLoginListenerAdapter implements LoginListener {
    public final EventChannel.EventSink sink;

    public PhoneLoginListenerAdapter(EventChannel.EventSink eventSink) {
        this.sink = eventSink;
    }

    @Override
    public void onPrePrepare(int loginType) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("loginResultProtocolCode", 100);
        map.put("loginType", loginType);
        AccountMapper.successAsync(this.sink, map);
    }

    @Override
    public void onPrepareFinish() {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("loginResultProtocolCode", 101);
        AccountMapper.successAsync(this.sink, map);
    }

    @Override
    public void onPreLogin(int loginType) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("loginResultProtocolCode", 102);
        map.put("loginType", loginType);
        AccountMapper.successAsync(this.sink, map);
    }

    @Override
    public void onLoginFailed(int errCode, String errMsg) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("loginResultProtocolCode", 104);
        map.put("errCode", errCode);
        map.put("errMsg", errMsg);
        // endOfStream waits for the 104 send task, so Dart receives the failure before the stream
        // closes.
        AccountMapper.successAsync(this.sink, map).continueWith(task -> endStreamAfterFailure(this.sink, task));
    }

    public static final Unit endStreamAfterFailure(EventChannel.EventSink eventSink, Task task) {
        eventSink.endOfStream();
        return Unit.INSTANCE;
    }

    @Override
    public void onSuccess(Account loginAccount) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("loginResultProtocolCode", 103);
        // The account is converted with the same arguments that UserInfoPlugin.queryAccount uses,
        // so both produce the same map shape.
        map.put("loginAccount", AccountMapper.toAccountMap(loginAccount, null, 1, null));
        AccountMapper.successAsync(this.sink, map)
            .continueWith(task -> endStreamAfterSuccess(this.sink, task));
    }

    public static final Unit endStreamAfterSuccess(EventChannel.EventSink eventSink, Task task) {
        eventSink.endOfStream();
        return Unit.INSTANCE;
    }
}
