/*
 * Makes sure LoginAction's login always gets a "token" entry. It fetches one through TokenSignIn
 * when the caller did not supply one, then passes a copy of the options with the token added.
 */
package handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import account.login.LoginAction;
import login.ContextProvider;
import login.LoginListener;
import signin.SignInCallback;
import signin.TokenSignIn;

/**
 * Token sign-in (types 3, 14, 15): without a "token" in the login bundle, the type's sign-in
 * provider is asked for one first; then LoginAction logs in by token.
 */
public class TokenLoginHandler extends LoginAction {

    public TokenLoginHandler(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }

    @Override
    public void login(final Bundle options, final LoginListener listener) {
        // A non-empty token skips the sign-in step entirely; a null options bundle always triggers
        // it.
        if (options != null && !TextUtils.isEmpty(options.getString("token"))) {
            super.login(options, listener);
            return;
        }
        Context context = contextHolder.getContext();
        // The context is handed over only when it is an Activity; any other context becomes null.
        TokenSignIn.requestToken(context instanceof Activity ? (Activity) context : null, loginType, new SignInCallback() {
            @Override
            public void onToken(String token) {
                // A copy is taken so the token is never written into the caller's bundle.
                Bundle bundle = options != null ? new Bundle(options) : new Bundle();
                bundle.putString("token", token);
                // The qualified super call sends the completed bundle straight to LoginAction
                // instead of back through this override.
                TokenLoginHandler.super.login(bundle, listener);
            }

            @Override
            public void onError(int code, String message) {
                // A sign-in failure ends the flow here; no login request is made.
                if (listener != null) {
                    listener.onLoginFailed(code, message);
                }
            }
        });
    }
}
