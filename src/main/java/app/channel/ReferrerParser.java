package app.channel;

import android.net.Uri;
import android.text.TextUtils;

import app.core3.PrefStore;

/**
 * Reads the stored install-referrer text ("a=b&c=d") and saves the click channel ("channel") and
 * click id ("click_id") it carries.
 */
public abstract class ReferrerParser {

    public static void resolveReferrer() {
        PrefStore.ReferrerData data = PrefStore.getReferrerData();
        if (data == null || TextUtils.isEmpty(data.data)) {
            return;
        }
        try {
            Uri uri = Uri.parse("referrer://r?" + data.data);
            PrefStore.saveClickChannel(uri.getQueryParameter("channel"));
            PrefStore.saveRegClickId(uri.getQueryParameter("click_id"));
        } catch (Exception ignore) {
        }
    }
}
