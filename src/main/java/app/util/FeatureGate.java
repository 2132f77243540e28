/*
 * Yes/no checks that decide whether features run, each delegating to SamplingGate.isInPercentage
 * or DiagnosticsGate.isOpen. Every check passes the argument 1 except checkGateWithLimit, which
 * takes its value from config.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import app.core.SdkFacade;
import app.device.DiagnosticsGate;
import app.device.SamplingGate;

/**
 * Holds gating condition checks that determine whether certain features are active.
 */
public abstract class FeatureGate {

    public static boolean checkGlobalGate() {
        // Debug mode opens this gate without consulting sampling.
        if (SdkFacade.isDebugMode()) return true;
        return SamplingGate.isInPercentage(SdkFacade.getContext(), 1);
    }

    public static boolean checkCheckEventGate(Context context) {
        return DiagnosticsGate.isOpen(context, 1);
    }

    public static boolean checkGateWithLimit() {
        // An empty or non-numeric config value falls back to 100; for example "25" gives 25 and
        // "abc" gives 100.
        String str = SdkFacade.getConfig("", "");
        int limit = 100;
        if (!TextUtils.isEmpty(str)) {
            try {
                limit = Integer.parseInt(str);
            } catch (Exception e) {
                limit = 100;
            }
        }
        return SamplingGate.isInPercentage(SdkFacade.getContext(), limit);
    }

    public static boolean checkHttpRequestGate(Context context) {
        return DiagnosticsGate.isOpen(context, 1);
    }

    public static boolean checkErrorCodeGate(Context context) {
        return DiagnosticsGate.isOpen(context, 1);
    }

    public static boolean checkGateFour(Context context) {
        return SamplingGate.isInPercentage(context, 1);
    }

    public static boolean checkGateFive(Context context) {
        return SamplingGate.isInPercentage(context, 1);
    }
}
