/*
 * Keeps the most recent app-state flags taken from a Bundle. Only the exact background value makes
 * it ask AnalyticsManager's two channels to flush.
 */
package app.lifecycle;

import android.os.Bundle;

/**
 * Keeps the latest app-state flags sent under "a_bg_cad_key" (4 init, 128 screen on, 512 no
 * started activity, 2048 to background, 2097152 to foreground) and flushes the event logs when
 * the app goes to the background.
 */
public class AppStateDispatcher {
    public static final String KEY = "a_bg_cad_key";

    public volatile int lastFlags;

    public void handleBackgroundFlags(Bundle bundle) {
        // A null bundle or a missing key is ignored, and lastFlags keeps its previous value.
        if (bundle == null || !bundle.containsKey(KEY)) {
            return;
        }
        int flags = bundle.getInt(KEY);
        lastFlags = flags;
        // Only an exact match triggers: a value holding 2048 together with another flag, such as
        // 2048|4, does not.
        if (flags == 2048) {
            AnalyticsManager manager = AnalyticsManager.getInstance();
            // Both channels get the same "background" trigger with the same delay of 500.
            manager.getPbChannel().scheduleTrigger("background", 500);
            manager.getAbChannel().scheduleTrigger("background", 500);
        }
    }
}
