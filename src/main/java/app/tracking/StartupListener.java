package app.tracking;

/**
 * Listener that responds to preference changes.
 */
public abstract class StartupListener extends BasePrefsListener {
}
