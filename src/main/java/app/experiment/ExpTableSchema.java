/*
 * Gives the create statement for the exp table and runs it again on any upgrade from below version
 * 3; IF NOT EXISTS leaves an existing table and its rows alone.
 */
package app.experiment;

import android.database.sqlite.SQLiteDatabase;

public final class ExpTableSchema implements SchemaMigration {
    @Override
    public final String getSchema() {
        return "CREATE TABLE IF NOT EXISTS exp (fid TEXT, lid TEXT, vid TEXT, et INTEGER, cfg TEXT, wo INTEGER);";
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, an upgrade from 2 to 4 creates the table, while 3 to 4 does nothing.
        if (oldVersion < 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS exp (fid TEXT, lid TEXT, vid TEXT, et INTEGER, cfg TEXT, wo INTEGER);");
        }
    }
}
