package handlers;

import account.login.SmsCodeLogin;
import login.ContextProvider;

/**
 * WeChat login: login() with the "code" the WeChat sign-in handed back.
 */
public class LoginType9Handler extends SmsCodeLogin {
    public LoginType9Handler(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }
}
