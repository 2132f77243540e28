/*
 * Turns the stages of a user-info request into protocolCode maps on a Flutter event sink: start
 * 100, finish 101, user 102, error 103 with errCode and errMsg. Every message, errors included,
 * goes through AccountMapper.successAsync, and no method here ends the stream.
 */
package account2;

import android.util.ArrayMap;
import account.AccountManager;
import app.core.SdkFacade;
import app.profile.Account;
import app.profile.UserInfo;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import java.util.Map;
import pandora.account.AccountMapper;

/**
 * Delivers the user info of getUserInfo with protocolCode 100 to 103, in the same layout as the
 * profile callbacks.
 */
public final class AccountInfoCallback implements LoginCallback {

    private final EventSink events;

    public AccountInfoCallback(EventSink events) {
        this.events = events;
    }

    @Override
    public void onStart() {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 100);
        AccountMapper.successAsync(events, msg);
    }

    @Override
    public void onFinish() {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 101);
        AccountMapper.successAsync(events, msg);
    }

    @Override
    public void onSuccess(Object o) {
        // The result is cast to UserInfo; a null result still reaches notifyUserInfo and yields a
        // 102 message with no user key.
        this.notifyUserInfo((UserInfo) o);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 103);
        msg.put("errCode", errCode);
        msg.put("errMsg", errMsg);
        AccountMapper.successAsync(events, msg);
    }

    public void notifyUserInfo(UserInfo user) {
        // The uid comes from the stored account rather than the fetched info; with no stored
        // account the uid is set to null instead of keeping the fetched value.
        Account account = AccountManager.queryAccount(SdkFacade.getContext());

        if (user != null) {
            user.uid = account != null ? account.uid : null;
        }

        Map msg = new ArrayMap();
        msg.put("protocolCode", 102);
        if (user != null) {
            msg.put("user", AccountMapper.toUserInfoMap(user, null, 1, null));
        }
        AccountMapper.successAsync(events, msg);
    }
}
