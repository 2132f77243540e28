package app.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app's own receivers that an account logged in or registered.
 */
public abstract class AccountBroadcaster {
    public static void send(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
