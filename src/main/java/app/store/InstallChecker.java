/*
 * Answers two routing questions for an offer: whether it has to go through the store, which is
 * false for a null config, and whether some app can open web links.
 */
package app.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.config.ActionConfig;

/** Which route an offer can take on this device. */
public abstract class InstallChecker {

    public static boolean isStoreRequired(Context context, ActionConfig config) {
        return config != null && config.isStore();
    }

    /** True when some activity opens web addresses. */
    public static boolean isBrowserAvailable(Context context) {
        // The loopback address only serves as a sample http link for intent resolution; nothing is
        // fetched.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }
}
