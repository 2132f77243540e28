package app.experiment;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import app.core.SdkFacade;

public final class DatabaseHelper extends SQLiteOpenHelper {

    public final List<SchemaMigration> entries;

    public DatabaseHelper(ArrayList<SchemaMigration> migrations) {
        super(SdkFacade.getContext2(), "cdb",
                null, 3);
        this.entries = migrations;
    }

    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        try {
            for (SchemaMigration entry : entries) {
                String sql = entry.getSchema();
                sQLiteDatabase.execSQL(sql);
            }
        } catch (Exception e) {
            // A failed statement fails the open, so the database is not marked created.
            throw e;
        }
    }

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
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i1) {
        for (SchemaMigration entry : entries) {
            entry.onUpgrade(sQLiteDatabase, i, i1);
        }
    }
}
