/*
 * Moves a channel value from a separate preferences file into PrefStore under the same key. The
 * single method takes no arguments and gets its context from SdkFacade.
 */
package app.core3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.SdkFacade;

/** Copies the channel kept in the older "rg" preferences into PrefStore once. */
public final class LegacyPrefsMigrator {

    public void migrateIfNeeded() {
        Context context = SdkFacade.getContext();
        // Without a context nothing happens, and a later call can retry. An existing "ch" in
        // PrefStore is never overwritten.
        if (context == null || PrefStore.hasKey("ch")) {
            return;
        }
        SharedPreferences legacy = context.getSharedPreferences("rg", Context.MODE_PRIVATE);
        String channel = legacy.getString("ch", "");
        // An empty legacy value writes nothing, so the check repeats on later calls.
        if (!TextUtils.isEmpty(channel)) {
            PrefStore.putString("ch", channel);
        }
    }
}
