/*
 * Empty subclass of Event that only fixes its serialization id.
 */
package app.event;

import schema.api.event.Event;

/**
 * The event AnalyticsManager builds before handing it to a channel.
 */
public class EventRecord extends Event {
    private static final long serialVersionUID = 1L;
}
