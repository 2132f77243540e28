/*
 * Bundle callback that copies the stored "t" value from the experiment preferences into each event
 * bundle as "cloud_t".
 */
package app.experiment;

import android.content.Context;
import android.os.Bundle;

import app.core2.SdkRegistry;
import app.prefs.PreferencesFactory;

/** Adds the config token of the last AU reply to event bundles. */
public final class BundleInfoProvider implements SdkRegistry.BundleCallback {
    @Override
    public final void onBundle(Bundle bundle, Context ctx) {
        String token = PreferencesFactory.getPreferences(ctx, ExperimentPrefs.PREFS_NAME).getString("t", null);
        // Without a stored token the key is left out rather than put as null.
        if (token != null) {
            bundle.putString("cloud_t", token);
        }
    }
}
