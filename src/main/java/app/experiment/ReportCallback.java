/*
 * Handles the result of an AppUpdateSync fetch. It reports completion with the body count or -1,
 * the request's auth flag and access code, the wall-clock time elapsed and the loader's URL.
 * Success also stores the time under "aclst" and calls AppUpdateSync.scheduleIfEnabled. Every path
 * clears the loader's disabled flag.
 */
package app.experiment;

import android.content.Context;
import android.text.TextUtils;

import app.net2.FetchResult;
import app.net2.ResultCallback;
import app.prefs.PreferencesFactory;

public final class ReportCallback implements ResultCallback {
    public final SyncRequest config;
    public final AuthResponseDecoder request;
    public final AppUpdateSync loader;
    /**
     * Wall-clock milliseconds, since each elapsed time subtracts it from System.currentTimeMillis.
     */
    public final long startTime;

    public ReportCallback(long start, SyncRequest cfg, AuthResponseDecoder request, AppUpdateSync ldr) {
        this.startTime = start;
        this.config = cfg;
        this.request = request;
        this.loader = ldr;
    }

    @Override
    public final void onSuccess(FetchResult result) {
        // Needs kind 0 and a non-negative numeric body; anything else reports -1.
        if (result.kind == 0 && ((Number) result.body).intValue() >= 0) {
            long elapsed = System.currentTimeMillis() - this.startTime;
            StatsReporter.reportCompletion(this.config, ((Number) result.body).intValue(), this.request.authFlag, this.request.accessCode, elapsed, this.loader.getUrl());
            if (!TextUtils.isEmpty("aclst")) {
                Context context = this.loader.context;
                long now = System.currentTimeMillis();
                PreferencesFactory.getPreferences(context, ExperimentPrefs.PREFS_NAME).edit().putLong("aclst", now).commit();
            }
            // Scheduling is attempted only after a successful result, never after a failure.
            AppUpdateSync.scheduleIfEnabled();
        } else {
            long elapsed2 = System.currentTimeMillis() - this.startTime;
            StatsReporter.reportCompletion(this.config, -1, this.request.authFlag, this.request.accessCode, elapsed2, this.loader.getUrl());
        }
        this.loader.disabled = false;
    }

    @Override
    public final void onFailure(Exception e) {
        // The FetchResult made here is discarded; the report passes -1 directly.
        new FetchResult(-1);
        long elapsed = System.currentTimeMillis() - this.startTime;
        StatsReporter.reportCompletion(this.config, -1, this.request.authFlag, this.request.accessCode, elapsed, this.loader.getUrl());
        this.loader.disabled = false;
    }
}
