/*
 * Gives the create statement for table f and, on upgrade, deletes all its rows only when moving
 * from below version 2 to exactly version 2.
 */
package app.experiment;

import android.database.sqlite.SQLiteDatabase;

public final class FileTableSchema implements SchemaMigration {
    @Override
    public final String getSchema() {
        return "CREATE TABLE IF NOT EXISTS f (_id INTEGER PRIMARY KEY,f_n TEXT,f_f_n TEXT,fs INTEGER,st INTEGER,d_u TEXT,d_m TEXT,d_s INTEGER,v_c INTEGER,m_d TEXT,a TEXT);";
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean needCleanup = oldVersion < 2;
        // For example, 1 to 2 deletes every row, while 1 to 3 keeps them, because newVersion must
        // equal 2.
        if (needCleanup && newVersion == 2) {
            db.delete("f", null, null);
        }
    }
}
