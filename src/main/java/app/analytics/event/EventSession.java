package app.analytics.event;

import android.os.Bundle;

import app.util.TimedCache;

/**
 * Records events for its tracker and times keyed sessions through TimedCache.
 */
public class EventSession {
    public final EventTracker tracker;
    public final String key;

    public EventSession(EventTracker tracker, String key) {
        this.tracker = tracker;
        this.key = key;
    }

    public void startSession(String sessionKey) {
        TimedCache.markTime(sessionKey);
    }

    /**
     * Puts the time since startSession of this key (-1 when unknown) as duration_l.
     */
    public Bundle end(Bundle params) {
        params.putLong("duration_l", key == null ? -1L : TimedCache.elapsedSince(key));
        return params;
    }

    public void record(int eventId, Bundle params) {
        tracker.trackEvent(eventId, params);
    }
}
