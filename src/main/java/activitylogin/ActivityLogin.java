/*
 * Chains two asynchronous steps: WechatSignIn.authorize runs first, and only its onToken callback
 * builds the login handler and passes the code on in a Bundle under the key "code". Failures from
 * either step reach the same listener through onLoginFailed, and a null listener silently drops
 * them.
 */
package activitylogin;

import android.app.Activity;
import android.os.Bundle;

import app.error.CodedException;
import login.LoginHandler;
import login.LoginListener;
import signin.SignInCallback;
import signin.WechatSignIn;

/**
 * WeChat login from an activity: the WeChat sign-in hands back a one-time code, which the type 9
 * login handler turns into an account.
 */
public class ActivityLogin {
    public final Activity activity;

    public ActivityLogin(Activity activity) {
        this.activity = activity;
    }

    public void login(final LoginListener listener) {
        WechatSignIn.authorize(activity, new SignInCallback() {
            @Override
            public void onToken(String code) {
                try {
                    LoginHandler handler = LoginHandler.LoginFactory.create(activity, 9);
                    Bundle bundle = new Bundle();
                    bundle.putString("code", code);
                    handler.login(bundle, listener);
                } catch (CodedException e) {
                    if (listener != null) {
                        listener.onLoginFailed(e.code, e.getMessage());
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (listener != null) {
                    listener.onLoginFailed(code, message);
                }
            }
        });
    }
}
