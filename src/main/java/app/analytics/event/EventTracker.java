package app.analytics.event;

import android.os.Bundle;

import app.lifecycle.AnalyticsManager;
import app.settings.EventTrackerConfig;
import app.util.TaskQueue;

/**
 * Sends the events of one SDK name into TaskQueue, the way into AnalyticsManager.sendEvent.
 */
public class EventTracker {
    public final String name;
    public final SessionManager sessionManager;

    public EventTracker(String name) {
        this.name = name;
        this.sessionManager = new SessionManager(this);
    }

    public void trackEvent(int eventId, Bundle params) {
        TaskQueue.enqueueEvent(name, eventId, 0, null, null, params, System.currentTimeMillis(),
                false, false, EventTrackerConfig.FlushType.AUTO.ordinal());
    }

    /**
     * Counts the tag in the local event counters instead of sending an event.
     */
    public void reportTag(String tag) {
        AnalyticsManager.getInstance().getPbChannel().postCount(tag);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
