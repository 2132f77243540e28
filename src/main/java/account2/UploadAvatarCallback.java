/*
 * Reports an avatar upload as protocolCode messages (100 start, 101 finish, 102 success, 103
 * error) and, on success, stores the returned picture URL in the local account. The success result
 * is a map whose upic entry holds that URL.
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

public final class UploadAvatarCallback implements LoginCallback {

    private final EventSink events;

    public UploadAvatarCallback(EventSink events) {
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
        this.updateAvatar((Map) o);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 103);
        msg.put("errCode", errCode);
        msg.put("errMsg", errMsg);
        AccountMapper.successAsync(events, msg);
    }

    public void updateAvatar(Map avatar) {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 102);
        if (avatar != null) {
            // Only the upic value is forwarded under the user key; a null result map gives a 102
            // message without it.
            msg.put("user", avatar.get("upic"));
        }
        AccountMapper.successAsync(events, msg);
        // Any Throwable from the account update is caught after 102 is sent, so the caller's
        // success result does not depend on it.
        try {
            if (avatar != null) {
                Account account = AccountManager.queryAccount(SdkFacade.getContext());
                if (account != null) {
                    // new avatar, nickname kept from the stored account
                    UserInfo user = new UserInfo();
                    user.headImgUrl = (String) avatar.get("upic");
                    // Both fields are filled, the nickname from the stored account, just as
                    // UpdateProfileCallback keeps the stored picture URL.
                    user.nick = account.nickName;
                    account.updateUserInfo(SdkFacade.getContext(), user);
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }
}
