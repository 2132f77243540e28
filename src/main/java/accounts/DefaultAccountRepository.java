/*
 * Builds a fresh plugin on every call, so a caller that needs one shared handler must keep the
 * instance it gets; the three groups map to LoginPlugin, EquityPlugin and UserInfoPlugin.
 */
package accounts;

import account2.EquityPlugin;
import account2.LoginPlugin;
import account2.UserInfoPlugin;
import plugin.ChannelCallHandler;

/**
 * Account_Login: login and logout; Account_Equity: redeem code and equity check; Account_Other:
 * account, cookie and profile.
 */
public class DefaultAccountRepository implements AccountRepository {
    @Override
    public ChannelCallHandler getLoginHandler() {
        return new LoginPlugin();
    }

    @Override
    public ChannelCallHandler getEquityHandler() {
        return new EquityPlugin();
    }

    @Override
    public ChannelCallHandler getOtherHandler() {
        return new UserInfoPlugin();
    }
}
