/*
 * Base class holding a DatabaseHelper, with a static helper used by LocalStore's finally blocks.
 */
package app.experiment;

import android.database.Cursor;

/** Base of the stores; also closes cursors quietly. */
public abstract class SqlStore {
    public final DatabaseHelper helper;

    protected SqlStore(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Accepts null and swallows close errors, so cleanup never throws over a result.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }
}
