package app.sdk;

/**
 * Holds the public EVENT_PARAM* names that AnalyticsManager collects by reflection.
 */
public final class EventParams {
}
