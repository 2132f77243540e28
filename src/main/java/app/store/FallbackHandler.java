/*
 * Handles a prompt action by trying a market details link for the offer's package first and the
 * offer's URL second. handle casts its target to Context, so a target of any other type throws
 * ClassCastException.
 */
package app.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.config.ActionConfig;
import app.update.ResultHandler;

/** Opens the offer in the app store; without a store app, the offer's own address. */
public class FallbackHandler implements ResultHandler {
    public final ActionConfig config;
    public final String source;

    public FallbackHandler(ActionConfig config, String source) {
        this.config = config;
        this.source = source;
    }

    @Override
    public boolean handle(Object target) {
        return openStore((Context) target);
    }

    public boolean openStore(Context context) {
        if (open(context, "market://details?id=" + config.packageName)) {
            return true;
        }
        // An empty URL gives false with no second attempt.
        return !TextUtils.isEmpty(config.url) && open(context, config.url);
    }

    public static boolean open(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        // NEW_TASK lets a context that is not an activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking for a matching activity first avoids starting an intent nothing can handle; the
        // try still turns any failure at launch into false.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
