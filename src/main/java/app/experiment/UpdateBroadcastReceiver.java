/*
 * Receives three broadcast actions about experiment updates. The first loads stored values for
 * each key named in the intent, merges in values sent with the intent, updates ExperimentCache,
 * and dispatches each non-empty merged map through CloudManager. The second walks the stored
 * values for module_m_b_a and resolves each name to a SwitchType. The third reloads properties for
 * one key and rebroadcasts that key.
 */
package app.experiment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cache.CloudManager;
import kotlin.jvm.internal.Intrinsics;
import remoteconfig.SwitchKeys;
import remoteconfig.SwitchType;

public final class UpdateBroadcastReceiver extends BroadcastReceiver {

    public UpdateBroadcastReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (Intrinsics.areEqual("gnbn.DVeOq", action)) {
            // Without the name array, this action does nothing.
            final String[] stringArrayExtra = intent.getStringArrayExtra("ens");

            if (stringArrayExtra != null) {
                final Serializable serializableExtra = intent.getSerializableExtra("evs");
                // Any extra that is not a HashMap is ignored. The cast does not check the element
                // types, so a wrongly typed list fails only when its items are read.
                final HashMap<String, ArrayList<ExperimentKey>> extraValues = serializableExtra instanceof HashMap ? (HashMap<String, ArrayList<ExperimentKey>>) serializableExtra : null;
                // A missing update time reads as 0 for every stored lookup.
                final long updateTime = intent.getLongExtra("eut", 0L);

                final HashMap<String, Map<String, String>> hashMap = new HashMap<>();
                final HashMap<String, String> hashMap2 = new HashMap<>();

                for (String key : stringArrayExtra) {
                    Map<String, String> entries = LocalStore.loadMapValues(key, updateTime);
                    // A read-only view of the stored values; the merged copy below is the one that
                    // receives intent values.
                    Map<String, String> copied = Collections.unmodifiableMap(entries);
                    // stored values merged with the values sent in the intent
                    Map<String, String> merged = new HashMap<>(copied);

                    if (extraValues != null) {
                        ArrayList<ExperimentKey> mArray = extraValues.get(key);
                        if (mArray != null)
                            for (ExperimentKey kvEntry : mArray) {
                                // An intent value overrides a stored value of the same name.
                                // hashMap2 gathers intent values across all keys, so when two keys
                                // send the same name, the later key's value wins.
                                merged.put(kvEntry.name, kvEntry.value);
                                hashMap2.put(kvEntry.name, kvEntry.value);
                            }
                    }

                    // Keys with neither stored nor intent values are not dispatched.
                    if (!merged.isEmpty()) {
                        hashMap.put(key, merged);
                    }

                    // Only stored values go to updateExisting; intent values are applied to the
                    // cache after the loop.
                    ExperimentCache.updateExisting(copied);
                }

                // Runs after every key's stored values, so for a name present in both, the intent
                // value is applied to the cache last.
                ExperimentCache.putAllEntries(hashMap2);

                for (Map.Entry<String, Map<String, String>> entry2 : hashMap.entrySet()) {
                    final String key2 = entry2.getKey();
                    final Map<String, String> value2 = entry2.getValue();
                    CloudManager.dispatchEvent(key2, value2);
                }

            }
        } else if (Intrinsics.areEqual("mtdDgERTwDVDxGcxVJBqyyXQdEBWQ", action)) {
            long ut = intent.getLongExtra("eut", 0L);
            Map<String, String> properties = Collections.unmodifiableMap(LocalStore.loadMapValues("module_m_b_a", ut));
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();

                SwitchKeys.Resolver resolver = SwitchKeys.RESOLVER;
                SwitchType kt = resolver.resolve(key);

                // The resolver's two values are read only for names whose resolved type is present
                // in CloudManager.sharedMap.
                if (CloudManager.sharedMap.containsKey(kt)) {
                    resolver.getValueOne();
                    resolver.getValueTwo();
                }
            }
        } else if (Intrinsics.areEqual("GqhgAdvXWOHfRVzw", action)) {
            String key = intent.getStringExtra("ens");
            // A missing extra is replaced with an empty string, so neither call below receives
            // null.
            if(key==null)
                key = "";

            ExperimentCache.reloadProperties(key);

            CloudManager.dispatchBroadcast(key);

        }
    }
}
