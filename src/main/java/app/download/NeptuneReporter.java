/*
 * Sends analytics events under the "neptune" name through SdkFacade, dropping each one unless this
 * device falls within a sampling percentage.
 */
package app.download;

import android.os.Bundle;

import app.core.SdkFacade;
import app.device.SamplingGate;

public abstract class NeptuneReporter {

    public static void reportIfAllowed(int eventCode, Bundle bundle, int percentage) {
        if (!SamplingGate.isInPercentage(SdkFacade.getContext(), percentage)) {
            return;
        }
        SdkFacade.dispatchEvent("neptune", eventCode, bundle);
    }

    public static void reportChecked(int eventCode, Bundle bundle, boolean checkSampling) {
        if (checkSampling) {
            // The percentage comes from SdkFacade config with 10 as the default; a non-numeric
            // value makes parseInt throw. When checkSampling is false, every event is sent.
            int percentage = Integer.parseInt(SdkFacade.getConfig("yGMhWU0", String.valueOf(10)));
            if (!SamplingGate.isInPercentage(SdkFacade.getContext(), percentage)) {
                return;
            }
        }

        SdkFacade.dispatchEvent("neptune", eventCode, bundle);
    }
}
