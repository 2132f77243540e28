/*
 * Static helpers that send analytics bundles through SdkFacade.dispatchEvent under EVENT_NAME.
 * logMarker sends only when CloudManager.config exists and is in debug mode. sendEvent may drop
 * throttled events by sampling. reportRequest and reportCompletion build the "AR" and "ACR"
 * bundles and send them through sendEvent.
 */
package app.experiment;

import android.os.Bundle;
import android.text.TextUtils;

import app.core.SdkFacade;
import app.device.BitSwapper;
import app.device.SamplingGate;
import cache.CloudManager;
import logging.EventLogger;
import remoteconfig.ConfigSource;

public abstract class StatsReporter {
    /**
     * Built once when the class loads, from a fixed byte array.
     */
    public static final String EVENT_NAME = BitSwapper.decodeToString(new byte[]{(byte) 52, (byte) -58, (byte) -10, (byte) 87, (byte) 70});
    /**
     * -1 means not yet read; the first throttled send loads it from the experiment cache with
     * default 1 and then reuses it.
     */
    public static int flagCache = -1;

    public static void logMarker(Bundle bundle) {
        ConfigSource source = CloudManager.config;
        if (source != null) {
            if (source.isDebugMode()) {
                SdkFacade.dispatchEvent(EVENT_NAME, EventLogger.EVENT_ID, bundle);
            }
        }
    }

    /**
     * Unthrottled events always go out. Throttled ones are sampled through SamplingGate with
     * argument 1 only while the flag is 1; any other flag value sends them all.
     */
    public static void sendEvent(Bundle bundle, boolean throttled) {
        if (throttled) {
            if (flagCache == -1) {
                flagCache = ExperimentCache.getExperimentInt("laxh5jG", 1);
            }
            if (flagCache == 1) {
                if (!SamplingGate.isInPercentage(SdkFacade.getContext(), 1)) {
                    return;
                }
            }
        }
        // Uses a fixed event id, while logMarker uses EventLogger.EVENT_ID.
        SdkFacade.dispatchEvent(EVENT_NAME, 84045941, bundle);
    }

    public static void reportRequest(SyncRequest request, String module, int length, int totalCount) {
        Bundle bundle = BundleUtils.createBundle("action_s", "AR");
        bundle.putString("source_s", request.reason.foreground ? "1" : "0");
        // A null name leaves name_s out of the bundle.
        if (module != null) {
            bundle.putString("name_s", module);
        }
        bundle.putInt("count_l", length);
        bundle.putInt("number_l", totalCount);
        sendEvent(bundle, true);
    }

    public static void reportCompletion(SyncRequest request, int status, int flag, String accessCode, long duration, String url) {
        Bundle bundle = BundleUtils.createBundle("action_s", "ACR");
        bundle.putString("source_s", request.reason.foreground ? "1" : "0");
        bundle.putInt("count_l", status);
        // number_l is 1 on a first run and 0 otherwise.
        bundle.putInt("number_l", SdkFacade.isFirstRun() ? 1 : 0);
        bundle.putInt("publish_time_l", flag);
        bundle.putLong("duration_l", duration);
        // The access code is attached as reason_s only while the network is unavailable.
        if (!SdkFacade.isNetworkAvailable()) {
            bundle.putString("reason_s", accessCode);
        }
        if (!TextUtils.isEmpty(url)) {
            bundle.putString("url_s", url);
        }
        // Completion events are never sampled out.
        sendEvent(bundle, false);
    }
}
