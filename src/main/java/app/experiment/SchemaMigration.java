/*
 * Describes a table by its create statement and a hook run on database version changes.
 */
package app.experiment;

import android.database.sqlite.SQLiteDatabase;

/** One table of the "cdb" database. */
public interface SchemaMigration {
    String getSchema();

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
