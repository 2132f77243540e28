/*
 * Reports each stage of a login to a Flutter event sink as a map keyed by loginResultProtocolCode:
 * prePrepare 100, prepareFinish 101, preLogin 102, success 103, failure 104. All messages,
 * failures too, go through AccountMapper.successAsync, and no method ends the stream, so one sink
 * can carry several login attempts.
 */
package account2;

import android.util.ArrayMap;
import app.profile.Account;
import io.flutter.plugin.common.EventChannel.EventSink;
import java.util.Map;
import login.LoginListener;
import pandora.account.AccountMapper;

public final class LoginStatusCallback implements LoginListener {

    private final EventSink events;

    public LoginStatusCallback(EventSink events) {
        this.events = events;
    }

    @Override
    public void onSuccess(Account account) {
        Map msg = new ArrayMap();
        msg.put("loginResultProtocolCode", 103);
        // The account is flattened by AccountMapper.toAccountMap with the same extra arguments
        // (null, 1, null) that this package passes when mapping user info.
        msg.put("loginAccount", AccountMapper.toAccountMap(account, null, 1, null));
        AccountMapper.successAsync(events, msg);
    }

    @Override
    public void onLoginFailed(int errCode, String errMsg) {
        Map msg = new ArrayMap();
        msg.put("loginResultProtocolCode", 104);
        msg.put("errCode", errCode);
        msg.put("errMsg", errMsg);
        AccountMapper.successAsync(events, msg);
    }

    @Override
    public void onPreLogin(int loginType) {
        Map msg = new ArrayMap();
        msg.put("loginResultProtocolCode", 102);
        msg.put("loginType", loginType);
        AccountMapper.successAsync(events, msg);
    }

    @Override
    public void onPrePrepare(int loginType) {
        Map msg = new ArrayMap();
        msg.put("loginResultProtocolCode", 100);
        msg.put("loginType", loginType);
        AccountMapper.successAsync(events, msg);
    }

    @Override
    public void onPrepareFinish() {
        Map msg = new ArrayMap();
        msg.put("loginResultProtocolCode", 101);
        AccountMapper.successAsync(events, msg);
    }
}
