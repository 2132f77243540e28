/*
 * Cacheable event that keeps only id, value and time, and expands into a full Event when it is
 * uploaded.
 */
package app.events;

import app.cache.LegacyCacheEntry;
import schema.api.event.Event;

/**
 * A compact event of the simplify channels: id, value and time; the channel's SDK name is added
 * when it is uploaded.
 */
public class SimplifyEvent extends LegacyCacheEntry {
    private static final long serialVersionUID = 1L;

    public final int eventId;
    public final String value;
    public final long time;

    public SimplifyEvent(int eventId, String value, long time) {
        this.eventId = eventId;
        this.value = value;
        this.time = time;
    }

    public Event toEvent(String sdkName) {
        // Builds a new Event on each call; the caller's sdkName goes into setMN, and the two
        // fields this entry does not hold are filled with empty strings.
        Event event = new Event();
        event.setEN(eventId);
        event.setMN(sdkName);
        event.setET(time);
        event.setVN("");
        event.setCI("");
        event.setEV(value);
        return event;
    }
}
