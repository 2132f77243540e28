/*
 * Adds no behaviour; it passes the context holder and login type to WechatCodeLogin.
 */
package handlers;

import account.login.WechatCodeLogin;
import login.ContextProvider;

/**
 * WeChat login: login() with the "code" the WeChat sign-in handed back.
 */
public class LoginType9Handler extends WechatCodeLogin {
    public LoginType9Handler(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }
}
