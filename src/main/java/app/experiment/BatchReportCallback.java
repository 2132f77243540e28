/*
 * Handles the result of a fetch started by FileSyncTask. It sends a "BFR" event carrying the count
 * from a successful result, or -1 for any other result or an exception. On success it also stores
 * the current time under "bflst". Every path then clears the loader's disabled flag.
 */
package app.experiment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.net2.FetchResult;
import app.net2.ResultCallback;
import app.prefs.PreferencesFactory;

public final class BatchReportCallback implements ResultCallback {
    public final SyncRequest syncRequest;
    public final FileSyncTask loader;

    public BatchReportCallback(SyncRequest cfg, FileSyncTask ldr) {
        this.syncRequest = cfg;
        this.loader = ldr;
    }

    @Override
    public final void onSuccess(FetchResult result) {
        // Success needs kind 0 and a non-negative numeric body: body 12 reports 12, while kind 0
        // with body -1 takes the else branch.
        if (result.kind == 0 && ((Number) result.body).intValue() >= 0) {
            int val = ((Number) result.body).intValue();
            Bundle bundle = BundleUtils.createBundle("action_s", "BFR");
            bundle.putString("source_s", this.syncRequest.reason.foreground ? "1" : "0");
            bundle.putInt("count_l", val);
            StatsReporter.sendEvent(bundle, true);
            // The key is a non-empty literal, so the time is always stored on success.
            if (!TextUtils.isEmpty("bflst")) {
                Context context = this.loader.context;
                long now = System.currentTimeMillis();
                // commit writes synchronously, so the time is saved before disabled is reset.
                PreferencesFactory.getPreferences(context, ExperimentPrefs.PREFS_NAME).edit().putLong("bflst", now).commit();
            }
        } else {
            Bundle bundle = BundleUtils.createBundle("action_s", "BFR");
            bundle.putString("source_s", this.syncRequest.reason.foreground ? "1" : "0");
            bundle.putInt("count_l", -1);
            StatsReporter.sendEvent(bundle, true);
        }
        this.loader.disabled = false;
    }

    @Override
    public final void onFailure(Exception e) {
        // The FetchResult made here is discarded; the event reports -1 directly.
        new FetchResult(-1);
        Bundle bundle = BundleUtils.createBundle("action_s", "BFR");
        bundle.putString("source_s", this.syncRequest.reason.foreground ? "1" : "0");
        bundle.putInt("count_l", -1);
        StatsReporter.sendEvent(bundle, true);
        this.loader.disabled = false;
    }
}
