package app.broadcast;

/** In-package broadcast actions shared between senders and receivers. */
public final class BroadcastActions {
    /** Remote-config values changed elsewhere; TagsBroadcastReceiver then queues a tags sync. */
    public static final String ACTION = "app.broadcast.RC_VALUE";

    private BroadcastActions() {
    }
}
