/*
 * Adds no behaviour; it passes the context holder and login type to CodeLogin.
 */
package handlers;

import account.login.CodeLogin;
import login.ContextProvider;

/**
 * One-time code login: login() with "code".
 */
public class LoginType12Handler extends CodeLogin {
    public LoginType12Handler(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }
}
