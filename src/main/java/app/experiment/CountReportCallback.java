/*
 * Handles the result of a FlstSession fetch. Success sends an "FR" event with the count and stores
 * the current time under "flst". Any other result, or an exception, first broadcasts a status
 * through BroadcastHelper with the time elapsed since startTime, then sends "FR" with -1. Every
 * path clears the loader's disabled flag.
 */
package app.experiment;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import app.net2.FetchResult;
import app.net2.ResultCallback;
import app.prefs.PreferencesFactory;
import remoteconfig.BroadcastHelper;
import session.FlstSession;

public final class CountReportCallback implements ResultCallback {
    public final SyncRequest syncRequest;
    public final FlstSession loader;
    /**
     * Must come from SystemClock.elapsedRealtime, as it is subtracted from that clock: a start of
     * 1000 read at 4500 gives 3500 ms.
     */
    public final long startTime;

    public CountReportCallback(SyncRequest cfg, FlstSession ldr, long start) {
        this.syncRequest = cfg;
        this.loader = ldr;
        this.startTime = start;
    }

    @Override
    public final void onSuccess(FetchResult result) {
        // Needs kind 0 and a non-negative numeric body, or the status broadcast and a -1 count
        // follow.
        if (result.kind == 0 && ((Number) result.body).intValue() >= 0) {
            int val = ((Number) result.body).intValue();
            Bundle bundle = BundleUtils.createBundle("action_s", "FR");
            bundle.putString("source_s", this.syncRequest.reason.foreground ? "1" : "0");
            bundle.putInt("count_l", val);
            StatsReporter.sendEvent(bundle, true);
            // The key is a non-empty literal, so the time is always stored on success.
            if (!TextUtils.isEmpty("flst")) {
                Context context = this.loader.context;
                long now = System.currentTimeMillis();
                PreferencesFactory.getPreferences(context, ExperimentPrefs.PREFS_NAME).edit().putLong("flst", now).commit();
            }
        } else {
            // The result's own kind is passed, so a kind 0 result with a negative body broadcasts
            // kind 0.
            BroadcastHelper.broadcastStatus(this.loader.context, this.syncRequest, 0, false, result.kind, SystemClock.elapsedRealtime() - this.startTime);
            Bundle bundle = BundleUtils.createBundle("action_s", "FR");
            bundle.putString("source_s", this.syncRequest.reason.foreground ? "1" : "0");
            bundle.putInt("count_l", -1);
            StatsReporter.sendEvent(bundle, true);
        }
        this.loader.disabled = false;
    }

    @Override
    public final void onFailure(Exception e) {
        // This FetchResult exists only to supply the kind passed to the broadcast.
        FetchResult result = new FetchResult(-1);
        BroadcastHelper.broadcastStatus(this.loader.context, this.syncRequest, 0, false, result.kind, SystemClock.elapsedRealtime() - this.startTime);
        Bundle bundle = BundleUtils.createBundle("action_s", "FR");
        bundle.putString("source_s", this.syncRequest.reason.foreground ? "1" : "0");
        bundle.putInt("count_l", -1);
        StatsReporter.sendEvent(bundle, true);
        this.loader.disabled = false;
    }
}
