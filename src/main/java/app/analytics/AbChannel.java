/*
 * Event-log channel of type 1 named "ab_ch"; its events are cached under the shared key plus
 * "_ab_el_v1".
 */
package app.analytics;

import app.util.KeyProvider;

public class AbChannel extends EventLogChannel {

    public static AbChannel create() {
        return new AbChannel();
    }

    @Override
    public String getChannelName() {
        return "ab_ch";
    }

    @Override
    public int getChannelType() {
        return 1;
    }

    @Override
    public String getKeySuffix() {
        return KeyProvider.getKey() + "_ab_el_v1";
    }

}
