/*
 * Sends one analytics event, id 67301493, through the shared StatsReporter; its bundle names the
 * reacting event and marks the action as a reaction.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;

import app.metrics2.ReflectiveSdkInfo;
import app.metrics2.StatsReporter;

/**
 * Reports a device reaction (screen_on, network_changed) of the analytics core.
 */
public abstract class EventReporter {

    public static void report(Context context, ReflectiveSdkInfo info, String event) {
        // Nothing is reported when there is no info object.
        if (info == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("name_s", event);
        bundle.putString("action_s", "reaction");
        StatsReporter.getReporter().trackEvent(67301493, bundle);
    }
}
