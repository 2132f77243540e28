/*
 * Supplies the create statement for table a, which LocalStore fills with one row per module and
 * key.
 */
package app.experiment;

import android.database.sqlite.SQLiteDatabase;

/** Creates the a table of config values (module, key, value, update time). */
public final class KeyValueSchema implements SchemaMigration {
    @Override
    public final String getSchema() {
        return "CREATE TABLE IF NOT EXISTS a (_id INTEGER PRIMARY KEY, m_n TEXT, k TEXT, v TEXT, u_t INTEGER);";
    }

    /**
     * Does nothing, so table a keeps its columns on version changes.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
