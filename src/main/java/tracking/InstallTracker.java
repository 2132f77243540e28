/*
 * Records install starts in TaskStore's per-package file under "ic" (count) and "it" (time). That
 * is why TaskStore.loadInstallTime returns the time written here, and why TaskStore.clearStore
 * resets both values.
 */
package tracking;

import android.content.Context;

import app.config.ActionConfig;
import task.TaskStore;

/** Counts the install starts of an offer and keeps the time of the last ("it"). */
public abstract class InstallTracker {

    public static void mark(Context context, ActionConfig config) {
        // Reads the current count and writes count + 1 with the current time in one commit. For
        // example, a stored count of 2 becomes 3.
        int count = getCount(context, config);
        TaskStore.prefs(context, config.packageName).edit()
                .putInt("ic", count + 1)
                .putLong("it", System.currentTimeMillis())
                .commit();
    }

    public static int getCount(Context context, ActionConfig config) {
        return TaskStore.prefs(context, config.packageName).getInt("ic", 0);
    }
}
