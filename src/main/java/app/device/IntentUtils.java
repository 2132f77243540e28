/*
 * Small helpers that always go through the application context, so callers can pass any Context.
 */
package app.device;

import android.content.Context;
import android.content.Intent;

public abstract class IntentUtils {

    public static Object getSystemService(Context context, String name) {
        return context.getApplicationContext().getSystemService(name);
    }

    /**
     * Returns false instead of throwing when no activity can handle the intent or when the start
     * is rejected.
     */
    public static boolean startActivitySafely(Context c, Intent i) {
        try {
            c.getApplicationContext().startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean startActivityNewTask(Context c, Intent i, boolean addTask) {
        if (addTask) {
            // Android requires this flag to start an activity from a non-activity context such as
            // the application context used by startActivitySafely.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return startActivitySafely(c, i);
    }
}
