/*
 * Registers a broadcast receiver on the application context, passing an export flag on API 33 and
 * later and using the call without flags on older versions.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/** Registers runtime receivers; from API 33 on with RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED. */
public abstract class ReceiverRegistry {

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // Falls back to the given context when it has no application context, and the receiver is
        // then tied to that context.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter,
                    exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 33 the exported argument has no effect.
            appContext.registerReceiver(receiver, filter);
        }
    }
}
