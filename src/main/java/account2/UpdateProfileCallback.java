/*
 * Reports a profile update as protocolCode messages (100 start, 101 finish, 102 success, 103
 * error) and, on success, writes the new nickname into the stored account. It keeps the request
 * map given by the handler so the nickname can be read back after the server call.
 */
package account2;

import android.util.ArrayMap;
import app.core.SdkFacade;
import app.profile.Account;
import app.profile.UserInfo;
import account.AccountManager;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import java.util.Map;
import pandora.account.AccountMapper;

public final class UpdateProfileCallback implements LoginCallback {

    private final EventSink events;

    private final Map profile;

    public UpdateProfileCallback(EventSink events, Map profile) {
        this.events = events;
        this.profile = profile;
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
        this.updateNickname((String) o);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 103);
        msg.put("errCode", errCode);
        msg.put("errMsg", errMsg);
        AccountMapper.successAsync(events, msg);
    }

    public void updateNickname(String previous) {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 102);
        // The 102 message carries the success result string under the user key and is sent before
        // the local update, so nothing in that update can hold it back.
        msg.put("user", previous);
        AccountMapper.successAsync(events, msg);
        // Any Throwable from the cast or the stored-account update is caught here, after the
        // caller has already received 102.
        try {
            if (profile != null) {
                Account account = AccountManager.queryAccount(SdkFacade.getContext());
                if (account != null) {
                    // new nickname, avatar kept from the stored account
                    UserInfo user = new UserInfo();
                    // A request map without a nickname key gives a null nick here.
                    user.nick = (String) profile.get("nickname");
                    user.headImgUrl = account.pictureUrl;
                    account.updateUserInfo(SdkFacade.getContext(), user);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
