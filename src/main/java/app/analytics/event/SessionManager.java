package app.analytics.event;

/**
 * Sessions of one tracker: the current one and one per key.
 */
public class SessionManager {
    public final EventTracker tracker;
    public final EventSession currentSession;

    public SessionManager(EventTracker tracker) {
        this.tracker = tracker;
        this.currentSession = new EventSession(tracker, null);
    }

    public EventSession getCurrentSession() {
        return currentSession;
    }

    public EventSession getSession(String key) {
        return new EventSession(tracker, key);
    }
}
