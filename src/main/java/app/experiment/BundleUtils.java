package app.experiment;

import android.os.Bundle;

public abstract class BundleUtils {
    /**
     * Builds a Bundle with exactly one string entry.
     */
    public static Bundle createBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }
}
