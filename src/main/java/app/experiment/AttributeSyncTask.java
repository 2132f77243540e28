/*
 * Expiry gate keyed "alst" whose maximum age comes from the "asit" preference. deliver builds a
 * UsageReportRequest from the module names in CloudManager.pendingNames and the records in
 * LocalStore, and parses the reply with AdSyncParser. An accepted reply stores the current time
 * under the gate key.
 */
package app.experiment;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;

import app.net2.FetchResult;
import app.net2.HttpFetcher;
import app.net2.ResultCallback;
import cache.CloudManager;
import cache.ExpiryGate;
import app.prefs.PreferencesFactory;
import remoteconfig.ConfigSource;

/** The AU gate: sends the registered modules' version codes and stores the values that come back. */
public final class AttributeSyncTask extends ExpiryGate {
    public AttributeSyncTask(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return "alst";
    }

    @Override
    public long getMaxAgeMillis() {
        // 600000 ms, which is ten minutes, is passed as the fallback for an unset preference.
        return ExperimentPrefs.getLong2(context, "asit", 600000L);
    }

    @Override
    public boolean isEnabled() {
        return CloudManager.syncEnabled;
    }

    @Override
    public String getTag() {
        ConfigSource source = CloudManager.config;
        return source != null ? source.getChannelId() : null;
    }

    /** The registered module names with the version codes stored for them (0 when none). */
    UsageReportRequest newRequest(SyncRequest request) {
        HashSet<String> names;
        synchronized (CloudManager.pendingNames) {
            // Copies the names under the set's own lock, so later changes to the set do not affect
            // this request.
            names = new HashSet<>(CloudManager.pendingNames);
        }
        ArrayList<ModuleRecord> entries = new ArrayList<>();
        for (ModuleRecord record : LocalStore.loadMetas()) {
            // remove both tests and consumes the name, so a name stored twice is sent once. With
            // pending {a, b} and stored records a and c, the request gets a with its stored
            // version and b with 0, while c is dropped.
            if (names.remove(record.name)) {
                entries.add(record);
            }
        }
        for (String name : names) {
            entries.add(new ModuleRecord(name, 0, ""));
        }
        return new UsageReportRequest(context, this, request, entries);
    }

    @Override
    public void deliver(SyncRequest request) {
        new HttpFetcher(context, newRequest(request), new AdSyncParser(context, request)).enqueue(new ResultCallback() {
            @Override
            public void onSuccess(FetchResult result) {
                // Only kind 0 with a body of Boolean.TRUE counts as accepted; commit writes the
                // time synchronously.
                if (result.kind == 0 && Boolean.TRUE.equals(result.body)) {
                    PreferencesFactory.getPreferences(context, ExperimentPrefs.PREFS_NAME).edit()
                            .putLong(getKey(), System.currentTimeMillis()).commit();
                }
                // disabled is cleared on success and on failure alike.
                disabled = false;
            }

            @Override
            public void onFailure(Exception e) {
                disabled = false;
            }
        });
    }
}
