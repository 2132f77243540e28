/*
 * Gate keyed "flst" that runs an HTTP fetch for a SyncRequest only while CloudManager.syncEnabled
 * is true. getMaxAgeMillis reads the allowed age from ExperimentPrefs, with a default of 600000 ms
 * (ten minutes). deliver wires a DeviceInfoRequest and a ForegroundUpdateHandler into an
 * HttpFetcher and enqueues it with a CountReportCallback. isEnabled and deliver both read the same
 * flag.
 */
package session;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cache.CloudManager;
import cache.ExpiryGate;
import app.core.SdkFacade;
import app.experiment.CountReportCallback;
import app.experiment.DeviceInfoRequest;
import app.experiment.ExperimentCache;
import app.experiment.ExperimentPrefs;
import app.experiment.ForegroundUpdateHandler;
import app.experiment.PrefKeys;
import app.experiment.SyncRequest;
import app.net2.HttpFetcher;
import remoteconfig.ConfigSource;

public final class FlstSession extends ExpiryGate {
    @Override
    public final long getMaxAgeMillis() {
        return ExperimentPrefs.getLong2(context, "fsit", 600000L);
    }

    public FlstSession(Context context) {
        super(context);
    }

    @Override
    public final void deliver(SyncRequest request) {
        // With CloudManager.syncEnabled off, disabled is cleared and no fetch runs.
        if (!CloudManager.syncEnabled) {
            disabled = false;
            return;
        }
        // The session itself is passed to DeviceInfoRequest and later to CountReportCallback.
        DeviceInfoRequest deviceInfoRequest = new DeviceInfoRequest(context, this, request);
        ForegroundUpdateHandler updateHandler = new ForegroundUpdateHandler(context, request);
        HttpFetcher fetcher = new HttpFetcher(context, deviceInfoRequest, updateHandler);
        // The fetch start time, which CountReportCallback receives along with the request.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        fetcher.enqueue(new CountReportCallback(request, this, elapsedRealtime));
    }

    @Override
    public final String getKey() {
        return "flst";
    }

    @Override
    public final boolean isEnabled() {
        return CloudManager.syncEnabled;
    }

    @Override
    public final String getTag() {
        // Tag order: a non-empty config tag, then the cached experiment string, then the config's
        // source URL, then a PrefKeys constant chosen by SdkFacade.isEnabled(). Empty strings
        // count as absent, so a config with tag "" and a URL still yields the experiment string
        // first if one exists.
        ConfigSource source = CloudManager.config;
        if (source != null) {
            String tag = source.getTag();
            if (!TextUtils.isEmpty(tag)) {
                return tag;
            }
        }
        String experimentString = ExperimentCache.getExperimentString("DGyiumK", null);
        if (!TextUtils.isEmpty(experimentString)) {
            return experimentString;
        }
        if (source != null) {
            String sourceUrl = source.getSourceUrl();
            if (!TextUtils.isEmpty(sourceUrl)) {
                return sourceUrl;
            }
        }
        return SdkFacade.isEnabled() ? PrefKeys.TAG_ENABLED : PrefKeys.TAG_DEFAULT;
    }
}
