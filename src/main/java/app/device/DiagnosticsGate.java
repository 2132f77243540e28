/*
 * Makes one check: SdkFacade's debug flag returns true before SamplingGate.isInPercentage is asked
 * with the caller's context and percent.
 */
package app.device;

import android.content.Context;

/**
 * Diagnostics gate: open for a percentage of devices, or always in debug builds.
 */
public abstract class DiagnosticsGate {

    public static boolean isOpen(Context context, int percent) {
        if (app.core.SdkFacade.isDebugMode()) {
            return true;
        }
        return SamplingGate.isInPercentage(context, percent);
    }
}
