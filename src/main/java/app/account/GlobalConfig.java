/*
 * Lazily creates one process-wide configuration component backed by a properties resource and
 * exposes host lookups that fall back to SDK-supplied defaults.
 */
package app.account;

import android.content.Context;
import android.text.TextUtils;

import app.core2.AbstractComponent;
import sdk.core.Sdk;

public class GlobalConfig extends AbstractComponent {

    public static volatile GlobalConfig instance;

    public GlobalConfig(Context context, boolean isDebug) {
        super(context, "a_global.prop", "UTF-8", isDebug);
    }

    /**
     * Double-checked locking on the volatile field yields a single instance built from the
     * application context, so the caller's context is not retained.
     */
    public static GlobalConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (GlobalConfig.class) {
                if (instance == null) {
                    instance = new GlobalConfig(context.getApplicationContext(), Sdk.isSupported());
                }
            }
        }
        return instance;
    }

    /**
     * The app name from Sdk is the default when equity_host is not configured.
     */
    public String getEquityHost() {
        return getConfig("equity_host", Sdk.getAppName());
    }

    // A host set at runtime takes precedence over the configured one.
    public String getHost() {
        String dynamicHost = Sdk.getSettings().getHostOverride();
        if (!TextUtils.isEmpty(dynamicHost)) return dynamicHost;
        return getConfig("host", Sdk.getSettings().getDefaultHost());
    }
}
