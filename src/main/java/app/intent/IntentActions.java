/*
 * Collects the broadcast action names the app uses: screen on and off from Intent, and the
 * connectivity change action as its literal string.
 */
package app.intent;

import android.content.Intent;

public abstract class IntentActions {
    public static final String ACTION_SCREEN_ON = Intent.ACTION_SCREEN_ON;
    public static final String ACTION_SCREEN_OFF = Intent.ACTION_SCREEN_OFF;
    public static final String ACTION_CONNECTIVITY = "android.net.conn.CONNECTIVITY_CHANGE";
}
