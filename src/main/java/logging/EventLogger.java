/*
 * Packs event fields into a Bundle under typed keys (_s for strings, _l for longs) and hands each
 * one to SdkFacade.dispatchEvent under the fixed EVENT_ID. Every public method goes through
 * dispatch, so logging can never throw into its caller.
 */
package logging;

import android.content.Context;
import android.os.Bundle;

import app.core.SdkFacade;

/**
 * Activation-side events, each one SdkFacade.dispatchEvent with the fields in a Bundle.
 */
public abstract class EventLogger {
    public static final int EVENT_ID = 67247477;

    public static void dispatch(Bundle bundle) {
        // Any exception from the dispatch is swallowed, so logging failures are silent.
        try {
            SdkFacade.dispatchEvent("", EVENT_ID, bundle);
        } catch (Exception ignore) {
        }
    }

    /** A named event with its values as text_s (values joined by ','). */
    public static void log(String action, String name, String... values) {
        Bundle bundle = new Bundle();
        bundle.putString("action_s", action);
        bundle.putString("name_s", name);
        // text_s is left out entirely when no values are given, so dispatch receives no such key;
        // for example, values "a","b" give "a,b".
        if (values != null && values.length > 0) {
            bundle.putString("text_s", String.join(",", values));
        }
        dispatch(bundle);
    }

    public static void logEvent(Context context, String event) {
        // Only the event name is sent, with the action fixed to "trigger".
        log("trigger", event);
    }

    public static void logMarker(String marker) {
        log("marker", marker);
    }

    /**
     * Unlike log, this puts the stage in type_s and the time as a long in duration_l.
     */
    public static void logDuration(String name, String action, String stage, long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("action_s", action);
        bundle.putString("name_s", name);
        bundle.putString("type_s", stage);
        bundle.putLong("duration_l", duration);
        dispatch(bundle);
    }

    public static void logActivation(int regAttrInfo, String source, String mac, String campaign, long elapsed, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "activation");
        bundle.putString("name_s", source);
        bundle.putString("result_code_s", String.valueOf(regAttrInfo));
        // Null mac and campaign become empty strings, so those keys are always present.
        bundle.putString("mac_s", mac == null ? "" : mac);
        bundle.putString("campaign_s", campaign == null ? "" : campaign);
        bundle.putLong("duration_l", elapsed);
        bundle.putString("type_s", label);
        dispatch(bundle);
    }
}
