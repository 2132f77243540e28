// Stand-in for the Flutter engine's ActivityPluginBinding (the engine is a host program, not rebuilt here).
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * This binding only holds the activity; Flutter's also takes permission and activity-result
 * listeners.
 */
public final class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
