/*
 * The two states of a meeting recording: still recording, or finished.
 */
package speech;

public enum MeetingState {
    RECORDING,
    FINISHED
}
