/*
 * Sends the same login stage codes as LoginStatusCallback but treats success (103) and failure
 * (104) as terminal, ending the event stream after those messages. The three earlier stages only
 * send their code, plus loginType where given, and leave the stream open.
 */
package account2;

import android.util.ArrayMap;
import app.profile.Account;
import io.flutter.plugin.common.EventChannel.EventSink;
import java.util.Map;
import kotlin.Unit;
import login.LoginListener;
import pandora.account.AccountMapper;

public final class LoginWithActivityCallback implements LoginListener {

    private final EventSink events;

    public LoginWithActivityCallback(EventSink events) {
        this.events = events;
    }

    @Override
    public void onSuccess(Account account) {
        Map msg = new ArrayMap();
        msg.put("loginResultProtocolCode", 103);
        msg.put("loginAccount", AccountMapper.toAccountMap(account, null, 1, null));
        // endOfStream runs in continueWith on the task that successAsync returns, so the end
        // signal is ordered after the account message has been dispatched.
        AccountMapper.successAsync(events, msg).continueWith(t ->{
            events.endOfStream();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onLoginFailed(int errCode, String errMsg) {
        Map msg = new ArrayMap();
        msg.put("loginResultProtocolCode", 104);
        msg.put("errCode", errCode);
        msg.put("errMsg", errMsg);
        // The failure path closes the stream the same way, so either outcome ends it once its
        // message is out.
        AccountMapper.successAsync(events, msg).continueWith(t ->{
            events.endOfStream();
            return Unit.INSTANCE;
        });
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
