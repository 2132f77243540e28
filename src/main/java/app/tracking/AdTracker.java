/*
 * Builds show and click bundles for the prompt dialog and reports both under event 67305333. The
 * click also carries the route from PromptActivity and the offer's URL, version, package and
 * install status.
 */
package app.tracking;

import android.content.Context;

import app.config.ActionConfig;
import app.download.NeptuneReporter;
import app.download.StatsBundles;
import app.prompt.PromptActivity;

/** Reports the prompt screen's show and its main action (event 67305333, sampled). */
public abstract class AdTracker {

    /**
     * Both reports use config.timestamp, so a show and its click can be matched.
     */
    public static void trackShow(Context context, ActionConfig config) {
        NeptuneReporter.reportChecked(67305333, StatsBundles.showEvent(config.timestamp, "prompt", "dialog"), true);
    }

    public static void trackAction(Context context, ActionConfig config) {
        String route = PromptActivity.getSource();
        NeptuneReporter.reportChecked(67305333, StatsBundles.clickEvent(config.timestamp, "prompt", route, "dialog",
                "update", 1, config.url, config.versionCode, config.packageName, config.getStatus(context)), true);
    }
}
