/*
 * Logs in with the Bundle's "code" entry by passing it to LoginRequester.loginByAuthCode, and
 * relays the request's progress to the optional LoginListener. On success the returned Account is
 * saved before the listener hears of it; start does nothing here.
 */
package account.login;

import android.os.Bundle;

import app.profile.Account;

import api.LoginCallback;

import login.BaseLoginHandler;
import login.ContextProvider;
import login.LoginListener;

public class CodeLogin extends BaseLoginHandler {

    public CodeLogin(ContextProvider contextHolder,int loginType) {
        super(contextHolder,loginType);
    }

    @Override
    public void login(Bundle data,LoginListener listener){
        if (listener != null) {
            listener.onPrePrepare(loginType);
        }
        // Without data the listener gets onPrePrepare then onPrepareFinish, and no request is
        // sent.
        if(data == null){
            if (listener != null) listener.onPrepareFinish();
            return;
        }
        String code = data.getString("code");
        new LoginRequester(contextHolder.getContext()).loginByAuthCode(code, "1", new LoginCallback() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onPreLogin(loginType);
                }
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(Object o) {
                handleSuccess((Account) o);
            }

            @Override
            public void onError(int i, String s) {
                // The server's status and message are dropped: the listener always gets -1 and a
                // fixed message, and no onPrepareFinish on this path.
                if (listener != null) {
                    listener.onLoginFailed(-1, "登录失败");
                }
            }

            // Saving comes first, so by the time onSuccess runs the account is already stored.
            public void handleSuccess(Account o) {
                o.save(contextHolder.getContext());
                if (listener != null) {
                    listener.onSuccess(o);
                }
            }

        });
    }

    @Override
    public void start(LoginListener listener) {

    }
}
