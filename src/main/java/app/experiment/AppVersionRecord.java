/*
 * Holds one immutable row of app and device fields. It is built either from a FlatBuffers
 * ExperimentRecordTable or from a database Cursor, and written back with toContentValues. The
 * cursor constructor and toContentValues use the same twenty column names, so a record written by
 * one can be read back by the other.
 */
package app.experiment;

import android.content.ContentValues;
import android.database.Cursor;

public final class AppVersionRecord {
    public final String bundleId;
    public final String appIcon;
    public final String appLabel;
    public final String appName;
    public final String deviceModel;
    public final int deviceSystem;
    public final String deviceUid;
    public final int flags;
    public final String installUid;
    public final String manufacturer;
    public final String newInstallUid;
    public final String newText1;
    public final String newText2;
    public final String packageName;
    public final String state;
    /**
     * Taken from the ts column when read from a cursor, and set to the build time when made from a
     * table.
     */
    public final long timestamp;
    public final String text1;
    public final String text2;
    public final int versionCode;
    public final String versionName;

    /**
     * Each field takes the table getter shown, whose name need not match the field, e.g.
     * manufacturer comes from getEndTime. The timestamp is the moment of construction, not a value
     * from the buffer.
     */
    public AppVersionRecord(ExperimentRecordTable table) {
        this.packageName = table.getId();
        this.versionCode = table.getPriority();
        this.versionName = table.getType();
        this.deviceUid = table.getTag();
        this.deviceModel = table.getLabel();
        this.deviceSystem = table.getWeight();
        this.manufacturer = table.getEndTime();
        this.text1 = table.getOwner();
        this.text2 = table.getExtra();
        this.installUid = table.getStartTime();
        this.bundleId = table.getSourceName();
        this.appName = table.getKeyName();
        this.state = table.getDescription();
        this.newInstallUid = table.getUrl();
        this.newText1 = table.getHash();
        this.newText2 = table.getPath();
        this.appLabel = table.getGroupName();
        this.appIcon = table.getValueName();
        this.flags = table.getVersion();
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * The cursor must be positioned on a row and must expose all twenty columns, since
     * getColumnIndex gives -1 for a missing one.
     */
    public AppVersionRecord(Cursor cursor) {
        this.packageName = cursor.getString(cursor.getColumnIndex("p"));
        this.versionName = cursor.getString(cursor.getColumnIndex("vn"));
        this.versionCode = cursor.getInt(cursor.getColumnIndex("vc"));
        this.deviceUid = cursor.getString(cursor.getColumnIndex("d_u"));
        this.deviceModel = cursor.getString(cursor.getColumnIndex("d_m"));
        this.deviceSystem = cursor.getInt(cursor.getColumnIndex("d_s"));
        this.manufacturer = cursor.getString(cursor.getColumnIndex("m_d"));
        this.text1 = cursor.getString(cursor.getColumnIndex("t1"));
        this.text2 = cursor.getString(cursor.getColumnIndex("t2"));
        this.installUid = cursor.getString(cursor.getColumnIndex("i_u"));
        this.bundleId = cursor.getString(cursor.getColumnIndex("b"));
        this.appName = cursor.getString(cursor.getColumnIndex("a"));
        this.flags = cursor.getInt(cursor.getColumnIndex("f"));
        this.timestamp = cursor.getLong(cursor.getColumnIndex("ts"));
        this.newInstallUid = cursor.getString(cursor.getColumnIndex("n_i_u"));
        this.newText1 = cursor.getString(cursor.getColumnIndex("n_t1"));
        this.newText2 = cursor.getString(cursor.getColumnIndex("n_t2"));
        this.appLabel = cursor.getString(cursor.getColumnIndex("a_l"));
        this.appIcon = cursor.getString(cursor.getColumnIndex("a_i"));
        this.state = cursor.getString(cursor.getColumnIndex("s"));
    }

    /**
     * The ints and the long timestamp are boxed for ContentValues, and string fields that are null
     * are stored as NULL.
     */
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("p", this.packageName);
        values.put("vn", this.versionName);
        values.put("vc", Integer.valueOf(this.versionCode));
        values.put("d_u", this.deviceUid);
        values.put("d_m", this.deviceModel);
        values.put("d_s", Integer.valueOf(this.deviceSystem));
        values.put("m_d", this.manufacturer);
        values.put("t1", this.text1);
        values.put("t2", this.text2);
        values.put("i_u", this.installUid);
        values.put("b", this.bundleId);
        values.put("a", this.appName);
        values.put("f", Integer.valueOf(this.flags));
        values.put("ts", Long.valueOf(this.timestamp));
        values.put("n_i_u", this.newInstallUid);
        values.put("n_t1", this.newText1);
        values.put("n_t2", this.newText2);
        values.put("a_l", this.appLabel);
        values.put("a_i", this.appIcon);
        values.put("s", this.state);
        return values;
    }
}
