/*
 * Expiry gate keyed "aclst" with a one-day maximum age, active while CloudManager.syncEnabled is
 * set. deliver sends a DeviceInfoRequest through HttpFetcher and decodes the reply with an
 * AuthResponseDecoder. That same decoder goes to the ReportCallback, together with the time the
 * request started.
 */
package app.experiment;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import app.net2.HttpFetcher;
import cache.CloudManager;
import cache.ExpiryGate;
import remoteconfig.ConfigSource;

/** The auth-check gate: its reply decides PrefStore's activated flag (AuthResponseDecoder). */
public final class AppUpdateSync extends ExpiryGate {
    public static final long INTERVAL_MS = TimeUnit.DAYS.toMillis(1);

    public AppUpdateSync(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return "aclst";
    }

    @Override
    public long getMaxAgeMillis() {
        return INTERVAL_MS;
    }

    @Override
    public boolean isEnabled() {
        return CloudManager.syncEnabled;
    }

    @Override
    public String getTag() {
        ConfigSource source = CloudManager.config;
        // Null when no config source has been set.
        return source != null ? source.getAppKey() : null;
    }

    public String getUrl() {
        return getTag();
    }

    @Override
    public void deliver(SyncRequest request) {
        AuthResponseDecoder decoder = new AuthResponseDecoder(context);
        new HttpFetcher(context, new DeviceInfoRequest(context, this, request), decoder)
                .enqueue(new ReportCallback(System.currentTimeMillis(), request, decoder, this));
    }

    /** Queues the next check one interval on. */
    public static void scheduleIfEnabled() {
        UpdateHandler handler = CloudManager.syncHandler;
        // Does nothing without a handler or with sync disabled; otherwise it posts message 1 with
        // APP_START one day later.
        if (handler != null && CloudManager.syncEnabled) {
            handler.sendMessageDelayed(handler.obtainMessage(1, SyncTrigger.APP_START), INTERVAL_MS);
        }
    }
}
