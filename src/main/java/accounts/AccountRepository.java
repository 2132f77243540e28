/*
 * Splits the account channel's handlers into three getters, one per method group.
 */
package accounts;

import plugin.ChannelCallHandler;

/**
 * Hands out the handler of each pandora_account method group.
 */
public interface AccountRepository {
    ChannelCallHandler getLoginHandler();

    ChannelCallHandler getEquityHandler();

    ChannelCallHandler getOtherHandler();
}
