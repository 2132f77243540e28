/*
 * Row model for table f of downloadable config files. A record is built from an EntryTable (kind
 * "f") or a KeyTable (kind "rs") when a reply arrives, or from a cursor when read back.
 * toContentValues writes the same columns the cursor constructor reads.
 */
package app.experiment;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.File;

import app.core.SdkFacade;

/**
 * One downloadable config file (table f). md5 holds the file's digest, tag the signature of
 * inline properties; kind "rs" marks BFU files.
 */
public final class FileRecord {
    public static final String KIND_FU = "f";
    public static final String KIND_RS = "rs";

    public String fileName;
    public String fileFullName;
    public int flags;
    public int status;
    public String dataUrl;
    public String md5;
    public long lastUpdated;
    public int version;
    public String tag;
    public String kind;
    /** elapsedRealtime when the record was made, for durations. */
    public long timestamp;

    public FileRecord(EntryTable entry, long startTime) {
        this.fileName = entry.getTitle();
        this.dataUrl = entry.getUrl();
        this.md5 = entry.getMd5();
        this.tag = entry.getSignature();
        this.flags = entry.getFlags();
        this.version = entry.getFileVersion();
        this.lastUpdated = entry.getPublishTime();
        // Every record built from a reply starts at status 1; only cursor rows carry another
        // stored status.
        this.status = 1;
        this.kind = KIND_FU;
        this.timestamp = startTime;
    }

    /**
     * KeyTable entries have no signature, so tag stays null.
     */
    public FileRecord(KeyTable entry, long startTime) {
        this.fileName = entry.getName();
        this.dataUrl = entry.getUrl();
        this.md5 = entry.getMd5();
        this.flags = entry.getFlags();
        this.version = entry.getVersion();
        this.lastUpdated = entry.getPublishTime();
        this.status = 1;
        this.kind = KIND_RS;
        this.timestamp = startTime;
    }

    public FileRecord(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must include all ten columns of table f.
        this.fileName = cursor.getString(cursor.getColumnIndexOrThrow("f_n"));
        this.fileFullName = cursor.getString(cursor.getColumnIndexOrThrow("f_f_n"));
        this.flags = cursor.getInt(cursor.getColumnIndexOrThrow("fs"));
        this.status = cursor.getInt(cursor.getColumnIndexOrThrow("st"));
        this.dataUrl = cursor.getString(cursor.getColumnIndexOrThrow("d_u"));
        this.md5 = cursor.getString(cursor.getColumnIndexOrThrow("d_m"));
        this.lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("d_s"));
        this.version = cursor.getInt(cursor.getColumnIndexOrThrow("v_c"));
        this.tag = cursor.getString(cursor.getColumnIndexOrThrow("m_d"));
        this.kind = cursor.getString(cursor.getColumnIndexOrThrow("a"));
        // The row has no timestamp column, so a loaded record measures durations from the moment
        // it was read.
        this.timestamp = android.os.SystemClock.elapsedRealtime();
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        // Resolves by fileName under the app's files directory; fileFullName plays no part here.
        return new File(SdkFacade.getContext().getFilesDir(), fileName);
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("f_n", fileName);
        values.put("f_f_n", fileFullName);
        values.put("fs", flags);
        values.put("st", status);
        values.put("d_u", dataUrl);
        values.put("d_m", md5);
        values.put("d_s", lastUpdated);
        values.put("v_c", version);
        values.put("m_d", tag);
        // timestamp is not written, so it does not survive a save and reload.
        values.put("a", kind);
        return values;
    }
}
