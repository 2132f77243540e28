/*
 * Token sign-in for its login type, with every step inherited from TokenLoginHandler.
 */
package handlers;

import login.ContextProvider;

public class LoginType15Handler extends TokenLoginHandler {
    public LoginType15Handler(ContextProvider contextHolder, int loginType) {
        super(contextHolder, loginType);
    }
}
