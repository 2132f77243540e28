/*
 * Keeps one presenter toast showing at a time: run cancels the previous toast if it is still
 * reachable, builds a new one through createToast, and remembers it.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

import app.update.ActionRunner;

import app.config.ActionConfig;

import java.lang.ref.WeakReference;

public abstract class ToastPresenter implements ActionRunner {

    // The toast shown last, cancelled before a new one is shown
    public static WeakReference lastToast = new WeakReference(null);

    @Override
    public void run(Context context, ActionConfig extra) {
        Toast oldToast = (Toast) lastToast.get();
        if (oldToast != null) {
            oldToast.cancel();
        }
        Toast toast = createToast(context, extra);
        // The weak reference lets a finished toast be collected; get then returns null and nothing
        // is cancelled.
        lastToast = new WeakReference(toast);
        toast.show();
    }

    public abstract Toast createToast(Context context, ActionConfig extra);

}
