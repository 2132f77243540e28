/*
 * Maps each trigger event to its SyncReason; UpdateHandler turns the trigger into a SyncRequest
 * with that reason, and MANUAL_CHECK_APP_UPDATE has no trigger here.
 */
package app.experiment;

import java.io.Serializable;

import cache.CloudManager;

/** Events that start a sync run (message 1 of UpdateHandler). */
public enum SyncTrigger implements Serializable {
    APP_START(SyncReason.APP_START),
    FOREGROUND(SyncReason.FOREGROUND),
    NETWORK_CHANGED(SyncReason.NETWORK_CHANGED),
    USER_TAGS_UPDATED(SyncReason.USER_TAGS_UPDATED);

    public final SyncReason reason;

    SyncTrigger(SyncReason reason) {
        this.reason = reason;
    }

    /** Asks for the start run (dropped while CloudManager is not ready yet). */
    public static void trigger() {
        CloudManager.dispatchMessage(APP_START);
    }
}
