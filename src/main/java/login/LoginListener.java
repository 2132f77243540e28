package login;

import app.profile.Account2;

/**
 * Callbacks for the stages of a login: preparation, pre-login, success and failure.
 */
public interface LoginListener {

    void onLoginFailed(int errCode, String errMsg);

    void onPreLogin(int type);

    void onSuccess(Account2 account);

    void onPrepareFinish();

    void onPrePrepare(int loginType);

}
