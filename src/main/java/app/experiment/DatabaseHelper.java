/*
 * Opens the SQLite database "cdb" at schema version 3 and builds or upgrades its tables from a
 * list of SchemaMigration entries. onCreate runs each entry's schema statement in list order, and
 * onUpgrade passes every entry the old and new versions. openReadable and openWritable return null
 * instead of throwing when the database cannot be opened.
 */
package app.experiment;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.core.SdkFacade;

public final class DatabaseHelper extends SQLiteOpenHelper {

    public final List<SchemaMigration> entries;

    public DatabaseHelper(ArrayList<SchemaMigration> migrations) {
        // Raising the version passed here makes SQLiteOpenHelper call onUpgrade on existing
        // databases, while new installs get onCreate only.
        super(SdkFacade.getContext(), "cdb",
                null, 3);
        this.entries = migrations;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        try {
            for (SchemaMigration entry : entries) {
                String sql = entry.getSchema();
                db.execSQL(sql);
            }
        } catch (Exception e) {
            // A failed statement fails the open, so the database is not marked created.
            throw e;
        }
    }

    /**
     * Callers must check for null: any failure to open, including a failing onCreate or onUpgrade,
     * is reported only as a null result.
     */
    public final SQLiteDatabase openReadable() {
        SQLiteDatabase database;
        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            database = null;
        }

        return database;
    }

    public final SQLiteDatabase openWritable() {
        SQLiteDatabase database;
        try {
            database = getWritableDatabase();
        } catch (Exception e) {
            database = null;
        }

        return database;
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (SchemaMigration entry : entries) {
            entry.onUpgrade(db, oldVersion, newVersion);
        }
    }
}
