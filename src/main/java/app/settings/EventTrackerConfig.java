/*
 * Holds the flush modes an event can be recorded with.
 */
package app.settings;

public abstract class EventTrackerConfig {

    /**
     * AUTO uploads soon when connected; MANUAL only persists the event until the next trigger.
     */
    public enum FlushType {
        AUTO,
        MANUAL
    }
}
