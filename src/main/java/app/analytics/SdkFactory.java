package app.analytics;

import android.os.Bundle;

import java.util.HashMap;

import app.analytics.event.EventTracker;

/**
 * Hands out one tracker per SDK name; every tracker feeds TaskQueue under its name.
 */
public abstract class SdkFactory {

    public static final HashMap<String, EventTracker> trackers = new HashMap<>();

    /**
     * Fills extra keys into the bundles that AnalyticsManager.collectBundles merges.
     */
    public interface EventListener {
        void fillBundle(Bundle bundle);
    }

    public static synchronized EventTracker create(String name) {
        EventTracker tracker = trackers.get(name);
        if (tracker == null) {
            tracker = new EventTracker(name);
            trackers.put(name, tracker);
        }
        return tracker;
    }
}
