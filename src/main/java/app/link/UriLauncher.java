/*
 * Serves as a ResultHandler that first tries to open the stored address. When the address is empty
 * or cannot be opened, it hands the config and source to FallbackHandler to open the store
 * instead.
 */
package app.link;

import android.content.Context;
import android.text.TextUtils;

import app.config.ActionConfig;
import app.store.FallbackHandler;
import app.update.ResultHandler;

/** Opens an address (the official site) and falls back to the store when nothing opens it. */
public class UriLauncher implements ResultHandler {
    public final String uri;
    public final ActionConfig config;
    public final String source;

    public UriLauncher(String uri, ActionConfig config, String source) {
        this.uri = uri;
        this.config = config;
        this.source = source;
    }

    @Override
    public boolean handle(Object target) {
        // The target must be a Context; any other object throws ClassCastException.
        return openWithFallback((Context) target);
    }

    public boolean openWithFallback(Context context) {
        // A null or empty uri skips straight to the store, and so does an open that reports false.
        if (!TextUtils.isEmpty(uri) && FallbackHandler.open(context, uri)) {
            return true;
        }
        return new FallbackHandler(config, source).openStore(context);
    }
}
