/*
 * Has no members; LocalStore.saveValues synchronizes on this class.
 */
package app.experiment;

/** Class lock for writes to one table of the "cdb" database. */
public final class ValueStore {
    private ValueStore() {
    }
}
