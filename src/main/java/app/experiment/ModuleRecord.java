/*
 * Holds one module meta row and converts between three sources and the m_t table: the AU reply's
 * ExperimentListTable, the BFU reply's ModuleTable and a database Cursor, with toContentValues
 * writing the same five columns that the Cursor constructor reads.
 */
package app.experiment;

import android.content.ContentValues;
import android.database.Cursor;

/** A config module's meta row (table m_t): name, version code, module ids, publish time. */
public final class ModuleRecord {
    public final String name;
    public final int versionCode;
    public final String modules;
    public final long createdAt;
    public final int flags;

    /**
     * Fields not given here default to 0.
     */
    public ModuleRecord(String name, int versionCode, String modules) {
        this.name = name;
        this.versionCode = versionCode;
        this.modules = modules;
        this.createdAt = 0L;
        this.flags = 0;
    }

    /**
     * Fields map as title to name, timestamp to versionCode and duration to createdAt; the module
     * ids come from the table's int list.
     */
    public ModuleRecord(ExperimentListTable table) {
        this.name = table.getTitle();
        this.versionCode = table.getTimestamp();
        this.modules = joinIds(table.getLength(), table);
        this.createdAt = table.getDuration();
        this.flags = table.getFlags();
    }

    /**
     * This source carries no flags, so they are 0.
     */
    public ModuleRecord(ModuleTable table) {
        this.name = table.getName();
        this.versionCode = table.getVersionCode();
        this.modules = table.getModules();
        this.createdAt = table.getPublishTime();
        this.flags = 0;
    }

    /**
     * Column names must match toContentValues: m_n, m_i, l_s_t, c3 and d.
     */
    public ModuleRecord(Cursor cursor) {
        this.name = cursor.getString(cursor.getColumnIndexOrThrow("m_n"));
        this.versionCode = cursor.getInt(cursor.getColumnIndexOrThrow("m_i"));
        this.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("l_s_t"));
        this.flags = cursor.getInt(cursor.getColumnIndexOrThrow("c3"));
        this.modules = cursor.getString(cursor.getColumnIndexOrThrow("d"));
    }

    /**
     * Joins the first length ints with commas and no spaces, e.g. ints 5, 7, 9 give "5,7,9";
     * length 0 gives an empty string.
     */
    private static String joinIds(int length, ExperimentListTable table) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(table.getIntAt(i));
        }
        return sb.toString();
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("m_n", name);
        values.put("m_i", versionCode);
        values.put("l_s_t", createdAt);
        values.put("c3", flags);
        values.put("d", modules);
        return values;
    }
}
