package attribution;

import android.os.Bundle;

import app.core.SdkFacade;
import logging.EventLogger;

/** Attribution reports: one event per send while enabled (the app switches them off). */
public final class AttributionSender {
    private static volatile boolean enabled = true;

    private AttributionSender() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void send(boolean enabled3, boolean tracking, String productId) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "attribution");
        bundle.putString("product_s", productId);
        bundle.putString("type_s", (enabled3 ? "1" : "0") + (tracking ? "1" : "0"));
        SdkFacade.dispatchEvent("", EventLogger.EVENT_ID, bundle);
    }
}
