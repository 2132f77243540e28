/*
 * Registers one non-exported receiver for five action names derived from the package name. Every
 * matching broadcast goes to a new NotificationActions, which decides what each action does.
 */
package app.prompt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.receiver.ReceiverRegistry;

/** Receives the offer notification's five actions and hands them to NotificationActions. */
public class NotificationReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        String packageName = context.getPackageName();
        // The action names are built from the package name, so only broadcasts using the same
        // names match.
        IntentFilter filter = new IntentFilter(NotificationActions.inActionName(packageName));
        filter.addAction(NotificationActions.dpActionName(packageName));
        filter.addAction(NotificationActions.ginActionName(packageName));
        filter.addAction(NotificationActions.oinActionName(packageName));
        filter.addAction(NotificationActions.rnoActionName(packageName));
        // Each call registers a new receiver instance, so calling register twice makes every
        // action dispatch twice; false keeps it closed to other apps from API 33 on.
        ReceiverRegistry.register(context, new NotificationReceiver(), filter, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        new NotificationActions().dispatch(context, intent);
    }
}
