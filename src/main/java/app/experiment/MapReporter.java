/*
 * Turns a map of names to counts into stats events, one Bundle per entry, each sent through
 * StatsReporter.
 */
package app.experiment;

import android.os.Bundle;

import java.util.Map;

/** Sends read counts as "PR" stats events, one per file. */
public final class MapReporter {
    public static void report(Map<?, ?> counts) {
        for (Map.Entry<?, ?> entry : counts.entrySet()) {
            Bundle bundle = BundleUtils.createBundle("action_s", "PR");
            bundle.putString("name_s", String.valueOf(entry.getKey()));
            // Values must be Numbers; a long count is narrowed to int, and keys are sent through
            // String.valueOf.
            bundle.putInt("count_l", ((Number) entry.getValue()).intValue());
            StatsReporter.sendEvent(bundle, true);
        }
    }
}
