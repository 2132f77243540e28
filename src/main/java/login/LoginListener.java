/*
 * Receives login progress events, the Account on success, or an error code and message.
 */
package login;

import app.profile.Account;

public interface LoginListener {

    void onLoginFailed(int errCode, String errMsg);

    void onPreLogin(int type);

    void onSuccess(Account account);

    void onPrepareFinish();

    void onPrePrepare(int loginType);

}
