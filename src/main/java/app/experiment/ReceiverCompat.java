/*
 * Wraps Context.registerReceiver so callers need not branch on the SDK level.
 */
package app.experiment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

/** Registers in-package receivers as not exported where the platform asks for the flag. */
public final class ReceiverCompat {
    private ReceiverCompat() {
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        registerWithHandler(context, receiver, filter, null);
    }

    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps can't send
     * to it; older levels use the flagless overload. A null handler runs onReceive on the main
     * thread, and no permission is required of senders.
     */
    public static void registerWithHandler(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler handler) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, null, handler);
        }
    }
}
