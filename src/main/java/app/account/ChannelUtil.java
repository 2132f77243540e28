/*
 * Reads the install channel string from account preferences under a fixed key.
 */
package app.account;

import android.content.Context;

import org.n.account.core.data.AccountPrefs;

public abstract class ChannelUtil {
    public static String getInstallChannel(Context context) {
        return AccountPrefs.getString(context, "rf_pa_iit_channel");

    }
}
