/*
 * Lists sync reasons, each with a foreground flag; only FOREGROUND and MANUAL_CHECK_APP_UPDATE set
 * it.
 */
package app.experiment;

/** Why a sync runs; foreground marks the runs the user's own use starts. */
public enum SyncReason {
    APP_START(false),
    FOREGROUND(true),
    NETWORK_CHANGED(false),
    USER_TAGS_UPDATED(false),
    MANUAL_CHECK_APP_UPDATE(true);

    public final boolean foreground;

    SyncReason(boolean foreground) {
        this.foreground = foreground;
    }
}
