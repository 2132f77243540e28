/*
 * Event-log channel of type 0 named "pb_ch", cached under the shared key plus "_pb_el_v1"; type 0
 * also enables debug request timing.
 */
package app.analytics;

import app.util.KeyProvider;

public class PbChannel extends EventLogChannel {

    public static PbChannel create() {
        return new PbChannel();
    }

    @Override
    public String getChannelName() {
        return "pb_ch";
    }

    @Override
    public int getChannelType() {
        return 0;
    }

    @Override
    public String getKeySuffix() {
        return KeyProvider.getKey() + "_pb_el_v1";
    }

}
