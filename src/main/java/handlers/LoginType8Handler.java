/*
 * Adds no behaviour of its own; the whole request and verify flow comes from LoginAction.
 */
package handlers;

import account.login.LoginAction;
import login.ContextProvider;

/**
 * Phone login: login() with user_name and nation_code asks for a code, handleCallback(code) logs in.
 */
public class LoginType8Handler extends LoginAction {
    public LoginType8Handler(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }
}
