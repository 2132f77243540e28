/*
 * Expiry gate keyed "bflst", with its maximum age from the "bfsit" preference (600000 ms fallback)
 * and tagged with the config source's process name. deliver sends a DownloadDispatcher body, hands
 * the reply to BackgroundUpdateHandler and reports through BatchReportCallback.
 */
package app.experiment;

import android.content.Context;

import app.net2.HttpFetcher;
import cache.CloudManager;
import cache.ExpiryGate;
import remoteconfig.ConfigSource;

/** The BFU gate: asks for the background files and module switches. */
public final class FileSyncTask extends ExpiryGate {
    public FileSyncTask(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return "bflst";
    }

    @Override
    public long getMaxAgeMillis() {
        return ExperimentPrefs.getLong2(context, "bfsit", 600000L);
    }

    @Override
    public boolean isEnabled() {
        return CloudManager.syncEnabled;
    }

    @Override
    public String getTag() {
        ConfigSource source = CloudManager.config;
        // Null when no config source is set.
        return source != null ? source.getProcessName() : null;
    }

    @Override
    public void deliver(SyncRequest request) {
        new HttpFetcher(context, new DownloadDispatcher(context, this, request), new BackgroundUpdateHandler(context, request))
                .enqueue(new BatchReportCallback(request, this));
    }
}
