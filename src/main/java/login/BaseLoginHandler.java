/*
 * Base for login handlers that keeps the context holder and login type. setCallback saves the
 * listener and immediately calls the subclass's start with it, so login ignores its options and
 * only begins the flow.
 */
package login;

import android.os.Bundle;

import sdk.core.Sdk;

public abstract class BaseLoginHandler implements LoginHandler {
    public Bundle extras;

    public ContextProvider contextHolder;

    public LoginListener callback;

    public int loginType;

    public BaseLoginHandler(ContextProvider contextHolder, int loginType) {
        this.contextHolder = contextHolder;
        this.loginType = loginType;

        // extras stays null unless the SDK has a reporter when the handler is built.
        if (Sdk.getReporter() != null) {
            this.extras = new Bundle();
        }
    }

    @Override
    public void setCallback(LoginListener callback) {
        this.callback = callback;
        start(callback);
    }

    @Override
    public void login(Bundle options, LoginListener listener) {
        setCallback(listener);
    }

    @Override
    public void handleCallback(String param, LoginListener callback) {
    }

    public abstract void start(LoginListener listener);
}
