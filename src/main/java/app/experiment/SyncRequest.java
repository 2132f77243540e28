/*
 * Immutable wrapper carrying the SyncReason of one run.
 */
package app.experiment;

/** One sync run handed to each gate. */
public final class SyncRequest {
    public final SyncReason reason;

    public SyncRequest(SyncReason reason) {
        this.reason = reason;
    }
}
