package app.core2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Properties;

import app.core.SdkFacade;

/**
 * Base component. Optionally registers itself with SdkFacade under its
 * config namespace and reads config values either from a Properties
 * override or from SdkFacade.
 */
public abstract class AbstractComponent implements SdkFacade.RefreshCallback {
    public String namespace;              // config namespace
    public Properties properties;         // override (null = read through SdkFacade)

    public final Context context;

    public AbstractComponent(Context ctx, String namespace, String charset, boolean debug) {
        this(ctx, namespace, charset, debug, true);
    }

    public AbstractComponent(Context ctx, String namespace, String charset,
                             boolean debug, boolean ready) {
        // Keeps the application context when there is one, so the component does not hold an
        // activity; falls back to ctx when it is null.
        Context appCtx = ctx.getApplicationContext();
        this.context = (appCtx != null) ? appCtx : ctx;
        this.namespace = namespace;
        // Registration with SdkFacade happens only when ready is true, keyed by namespace.
        if (ready) {
            SdkFacade.register(this, namespace);
        }
    }

    @Override
    public void scheduleRefresh(String namespace) {
        // Posting to the main looper makes onRefresh run on the main thread, whatever thread calls
        // scheduleRefresh.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    /** Called on the main thread after a callback; no-op by default. */
    public void onRefresh() {
    }

    /** Reads a config value: override if loaded, else from SdkFacade. */
    public String getConfig(String key, String defaultValue) {
        // With an override loaded, key is the property name and defaultValue its default, and
        // SdkFacade is not consulted.
        if (properties != null) {
            return properties.getProperty(key, defaultValue);
        }
        return SdkFacade.getAssetProperty(this.namespace, key, defaultValue);
    }

}
