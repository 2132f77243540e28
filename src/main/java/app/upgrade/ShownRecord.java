/*
 * Keeps the time of the last shown offer in preferences and treats any stored time above zero as
 * shown. isShown uses the SdkFacade context, while markShown uses the context passed in.
 */
package app.upgrade;

import android.content.Context;

import app.core.SdkFacade;
import app.prefs.PrefUtils;

/** Whether an offer has been shown to the user before (prefs "upg_shown"). */
public abstract class ShownRecord {

    public static boolean isShown() {
        return PrefUtils.getLong(SdkFacade.getContext(), "upg_shown", "last_shown", 0) > 0;
    }

    public static void markShown(Context context) {
        PrefUtils.putLong(context, "upg_shown", "last_shown", System.currentTimeMillis());
    }
}
