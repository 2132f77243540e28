/*
 * Supplies the SQL that creates table aa and performs no migration.
 */
package app.experiment;

import android.database.sqlite.SQLiteDatabase;

/** Creates the aa table of app version records. */
public final class AppTableSchema implements SchemaMigration {
    @Override
    public final String getSchema() {
        // IF NOT EXISTS makes running this again on an existing database harmless.
        return "CREATE TABLE IF NOT EXISTS aa (_id INTEGER PRIMARY KEY, p TEXT, vn TEXT, vc INTEGER, d_u TEXT, d_m TEXT, d_s INTEGER, m_d TEXT, t1 TEXT, t2 TEXT, i_u TEXT, b TEXT, a TEXT, f INTEGER, ts INTEGER, n_i_u TEXT, n_t1 TEXT, n_t2 TEXT, a_l TEXT, a_i TEXT, s TEXT);";
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
