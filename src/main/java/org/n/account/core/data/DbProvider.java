/*
 * A ContentProvider over a single SQLite table. Every URI maps to that one table, so selection
 * arguments alone decide which rows a call affects. The database file opens lazily through the
 * helper built in onCreate. The static loggedIn flag is a cache that is shared across threads and
 * kept by other code.
 */
package org.n.account.core.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the account table (one row per stored account, ac_status 4 = logged in). Reached only
 * through the content resolver with getContentUri.
 */
public class DbProvider extends ContentProvider {
    public static final String TABLE = "account";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_STATUS = "ac_status";

    /**
     * Cached answer of AccountManager.isLoggedIn; null means "ask the table again". Every write
     * through Account resets it.
     */
    public static volatile Boolean loggedIn;

    public SQLiteOpenHelper helper;

    public static String getAuthority(Context context) {
        // The authority is derived from the package name, so each app that embeds this provider
        // gets its own.
        return context.getPackageName() + ".account.provider";
    }

    public static Uri getContentUri(Context context) {
        return Uri.parse("content://" + getAuthority(context) + "/" + TABLE);
    }

    @Override
    public boolean onCreate() {
        // The helper only describes the database; account.db is opened or created on the first
        // query or write, not here.
        helper = new SQLiteOpenHelper(getContext(), "account.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The schema is version 1, and this table definition is created only when the
                // database file is new.
                db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " supa_no TEXT, uid TEXT, account_type INTEGER, nickname TEXT, picture_url TEXT,"
                        + " bg_picture TEXT, access_token TEXT, " + COLUMN_STATUS + " INTEGER,"
                        + " credential_state INTEGER, sid TEXT, identity TEXT, server_time INTEGER, random TEXT,"
                        + " source_app TEXT, web_token TEXT, psu TEXT, psf TEXT, public_key TEXT,"
                        + " session_key TEXT, auth_info TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is not inspected; the query always runs against the account table with the
        // caller's projection, selection and sort.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite insert returns -1 on failure, which becomes null; otherwise the new row id is
        // appended to the given uri.
        return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection removes every row.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
