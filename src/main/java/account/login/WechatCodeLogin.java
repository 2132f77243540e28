/*
 * Turns a code carried in a bundle into a logged-in account. login() reports the start to
 * LoginStats, sends the code through LoginRequester.loginByCode, and then either saves the
 * returned account or reports the failure with the server's status. The listener hears
 * onPrePrepare first, onPreLogin when the request starts, and finally onPrepareFinish followed by
 * onSuccess or onLoginFailed.
 */
package account.login;

import android.os.Bundle;

import app.account.LoginStats;
import app.profile.Account;

import api.LoginCallback;

import login.BaseLoginHandler;
import login.ContextProvider;
import login.LoginListener;

/**
 * Sends the "code" value through loginByCode and always saves the returned account. start()
 * does nothing; all work happens in login().
 */
public class WechatCodeLogin extends BaseLoginHandler{

    /**
     * loginType is kept by BaseLoginHandler and used for stats and listener calls. The request
     * itself passes 9 as the account type regardless of it.
     */
    public WechatCodeLogin(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }

    @Override
    public void login(Bundle bundle,LoginListener listener){
        if (listener != null) {
            listener.onPrePrepare(loginType);
        }
        // A null bundle ends with onPrepareFinish; no stats are reported and no request is sent.
        if(bundle == null){
            if (listener != null) listener.onPrepareFinish();
            return;
        }
        LoginStats.instance.reportLoginStart(loginType);
        // A missing key yields null, which is sent on as the code.
        String code = bundle.getString("code");
        new LoginRequester(contextHolder.getContext()).loginByCode(code, 9, new LoginCallback() {
            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onPreLogin(loginType);
                }
            }

            // Nothing happens here; the listener is finished in onSuccess or onError instead.
            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(Object o) {
                // A result that is not an Account throws ClassCastException.
                handleSuccess((Account) o);
            }

            @Override
            public void onError(int i, String s) {
                // Failure is reported with the server status before the listener is told, and
                // onPrepareFinish precedes onLoginFailed.
                LoginStats.instance.reportLoginFail(loginType, i, s);
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onLoginFailed(i, s);
                }
            }

            public void handleSuccess(Account o) {
                // Saved before the listener is notified, so the account is stored by the time
                // onSuccess runs.
                o.save(contextHolder.getContext());
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onSuccess(o);
                }
            }
        });
    }

    @Override
    public void start(LoginListener listener) {

    }
}
