package app.tracking;

/**
 * Listener that responds to preference changes.
 */
public abstract class PollingListener extends BasePrefsListener {
}
