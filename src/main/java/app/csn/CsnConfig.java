/*
 * Returns the channel tags from ChannelReader only when the stored long under nrf_act_u_csn_ud is
 * positive; a missing key defaults to 0 and yields null.
 */
package app.csn;

import app.core.SdkFacade;

import app.core3.ChannelReader;
import app.core3.PrefStore;

import java.util.List;

public abstract class CsnConfig {

    public static List getCsnValues() {

        if (PrefStore.getLong3("nrf_act_u_csn_ud", 0L) > 0) return ChannelReader.getTags(SdkFacade.getContext());
        return null;
    }
}
