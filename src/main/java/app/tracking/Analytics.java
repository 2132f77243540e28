/*
 * Reports which keywords were received by sending only the map's keys, joined with commas, under
 * event 84017525 on the loki channel through SdkFacade.
 */
package app.tracking;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;

import app.core.SdkFacade;

/** Events of the keyword sync ("loki"). */
public abstract class Analytics {
    public static final int EVENT_ID = 84017525;

    public static void reportKeywords(Map<String, String> keywords) {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "eKeywords");
        // Values are dropped. An empty map sends empty text, and key order follows the map's
        // iteration order.
        bundle.putString("text_s", TextUtils.join(",", keywords.keySet()));
        Tracker.log(bundle);
    }

    public abstract static class Tracker {
        public static void log(Bundle bundle) {
            SdkFacade.dispatchEvent("loki", EVENT_ID, bundle);
        }
    }
}
