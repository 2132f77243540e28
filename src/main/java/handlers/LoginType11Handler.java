/*
 * Runs an anonymous registration and keeps the listener updated at each stage. start reports the
 * login to LoginStats, then asks LoginRequester to register and drives the listener from the
 * request callbacks.
 */
package handlers;

import account.login.LoginRequester;
import api.LoginCallback;
import app.account.LoginStats;
import app.profile.Account;
import login.BaseLoginHandler;
import login.ContextProvider;
import login.LoginListener;

/**
 * Anonymous login: registers a new anonymous account as soon as a listener is set and stores it.
 */
public class LoginType11Handler extends BaseLoginHandler {

    public LoginType11Handler(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }

    @Override
    public void start(final LoginListener listener) {
        if (listener != null) {
            // The pre-prepare notice goes out before the stats report and the request, so the
            // listener hears about the login before any network work starts.
            listener.onPrePrepare(loginType);
        }
        LoginStats.instance.reportLoginStart(loginType);
        new LoginRequester(contextHolder.getContext()).register(new LoginCallback<Account>() {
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
            public void onSuccess(Account account) {
                // The account is saved before stats and listener are told, so a listener that
                // reads stored account data already sees the new one.
                account.save(contextHolder.getContext());
                LoginStats.instance.reportLoginSuccess(loginType, account);
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onSuccess(account);
                }
            }

            @Override
            public void onError(int code, String message) {
                // Stats get an empty string in place of a null message, while the listener still
                // gets the original, possibly null, message.
                LoginStats.instance.reportLoginFail(loginType, code, message == null ? "" : message);
                if (listener != null) {
                    // On both success and failure, onPrepareFinish always comes before the final
                    // result callback.
                    listener.onPrepareFinish();
                    listener.onLoginFailed(code, message);
                }
            }
        });
    }
}
