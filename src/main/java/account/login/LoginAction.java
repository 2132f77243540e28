/*
 * Drives phone, token and verification-code logins through LoginRequester, reporting progress to
 * an optional LoginListener and events to LoginStats. login stores the Bundle before delegating to
 * the base class, and start later reads that stored Bundle to pick phone or token login. A phone
 * login requests a verification code and keeps the returned Account in session. loginByVerifyCode,
 * reached through handleCallback, then sends that session with the code, querying AccountManager
 * when no session exists. Token and verify-code logins save the account unless bind is set.
 */
package account.login;

import android.os.Bundle;
import android.text.TextUtils;

import account.AccountManager;

import app.account.LoginStats;
import app.profile.Account;

import api.LoginCallback;

import login.BaseLoginHandler;
import login.ContextProvider;
import login.LoginListener;

public class LoginAction extends BaseLoginHandler {

    /**
     * Filled by a successful loginByPhone and read by loginByVerifyCode, which queries
     * AccountManager if it is still null.
     */
    public Account session;
    /**
     * Written by login and read by start; null until login has run.
     */
    public Bundle bundle;

    public LoginAction(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }

    @Override
    public void login(Bundle bundle,LoginListener listener){
        // Stored before delegating so that start, when later called, finds the user_name,
        // nation_code, token and bind entries.
        this.bundle = bundle;
        super.login(bundle, listener);
    }

    @Override
    public void handleCallback(String code, LoginListener listener) {
        // The callback payload goes to loginByVerifyCode as its code argument. bind is always false
        // here, so a successful result is always saved locally.
        loginByVerifyCode(code, false, listener);
    }

    /**
     * Logs in by phone when a user name is present, otherwise by token.
     */
    @Override
    public void start(LoginListener listener){
        if(listener!=null){
            listener.onPrePrepare(loginType);
        }
        // Without a bundle the listener gets onPrePrepare then onPrepareFinish, and nothing is
        // requested.
        if(bundle == null){
            if (listener != null) listener.onPrepareFinish();
            return;
        }
        String userName = bundle.getString("user_name");
        String nationCode = bundle.getString("nation_code");
        // A non-empty user_name takes priority over a token; nation_code is passed on as read,
        // even if absent.
        if(!TextUtils.isEmpty(userName)){
            loginByPhone(userName, nationCode, listener);
            return;
        }
        String token =bundle.getString("token");
        boolean bind = bundle.getBoolean("bind");
        // With neither a user name nor a token, no request is made and the listener gets nothing
        // after onPrePrepare.
        if(!TextUtils.isEmpty(token)){
            loginByToken(token,bind,listener);
        }
    }

    /**
     * Reports the start to LoginStats, then asks LoginRequester to exchange the token. bind goes
     * into the request and also decides whether a successful result is saved.
     */
    public final void loginByToken(String authCode, final boolean bind, final LoginListener listener) {
        LoginStats.instance.reportLoginStart(loginType);
        LoginRequester requester = new LoginRequester(contextHolder.getContext());
        requester.loginByToken(authCode, bind, loginType, "1", new LoginCallback() {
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
            public void onSuccess(Object account) {
                handleSuccess((Account) account);
            }

            @Override
            public void onError(int status, String errorMsg) {
                // The failure is logged with the server's status and message, and the listener
                // then gets onPrepareFinish and that same pair.
                LoginStats.instance.reportLoginFail(loginType, status, errorMsg);
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onLoginFailed(status, errorMsg);
                }
            }

            public void handleSuccess(Account account2) {
                if (!bind) {
                    account2.save(contextHolder.getContext());
                }
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onSuccess(account2);
                }
            }

        });
    }

    /**
     * Unlike the token path, start and end are reported through reportEvent bundles carrying
     * name_s, type_s, action_s and, at the end, result_s.
     */
    public final void loginByPhone(final String phone,String nationCode, final LoginListener listener) {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "verificationCode");
        bundle.putString("type_s", "phone");
        bundle.putString("action_s", "start");
        LoginStats.instance.reportEvent(bundle);
        LoginRequester requester = new LoginRequester(contextHolder.getContext());
        requester.requestVerifyCode(phone, loginType, "1",nationCode, new LoginCallback() {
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
            public void onSuccess(Object account) {
                handleSuccess((Account) account);
            }

            @Override
            public void onError(int status, String errorMsg) {
                Bundle bundle = new Bundle();
                bundle.putString("name_s", "verificationCode");
                bundle.putString("type_s", "phone");
                bundle.putString("action_s", "end");
                bundle.putString("result_s", "fail");
                LoginStats.instance.reportEvent(bundle);
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onLoginFailed(status, errorMsg);
                }
            }

            // Nothing is saved here; the account is only kept in session and handed to the
            // listener.
            public void handleSuccess(Account account2) {
                Bundle bundle = new Bundle();
                bundle.putString("name_s", "verificationCode");
                bundle.putString("type_s", "phone");
                bundle.putString("action_s", "end");
                bundle.putString("result_s", "success");
                LoginStats.instance.reportEvent(bundle);
                // Kept so a later loginByVerifyCode refreshes this account instead of querying
                // AccountManager.
                session = account2;
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onSuccess(account2);
                }
            }
        });
    }

    /**
     * Calls onPrePrepare itself, so the listener gets it even when this is entered through
     * handleCallback.
     */
    public void loginByVerifyCode(String code, final boolean bind, final LoginListener listener) {
        if (listener != null) {
            listener.onPrePrepare(loginType);
        }
        LoginStats.instance.reportLoginStart(loginType);
        // A session left by loginByPhone is reused; only when none exists is the stored account
        // looked up.
        if (session == null) {
            session = AccountManager.queryAccount(contextHolder.getContext());
        }
        LoginRequester requester = new LoginRequester(contextHolder.getContext());
        requester.loginByVerifyCode(session, code, bind, loginType, new LoginCallback() {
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
                LoginStats.instance.reportLoginFail(loginType, i, s);
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onLoginFailed(i, s);
                }
            }

            public void handleSuccess(Account o) {
                // When bind is true the result goes to the listener without being saved.
                if(!bind){
                    o.save(contextHolder.getContext());
                }
                if (listener != null) {
                    listener.onPrepareFinish();
                    listener.onSuccess(o);
                }
            }

        });
    }

}
