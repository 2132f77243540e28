/*
 * Reads and writes the app's SQLite tables through the DatabaseHelper held in dbHelper; with no
 * helper set, every method returns an empty result, null or false, and database exceptions are
 * swallowed. Writes replace rows by key inside a transaction under a per-table class lock, and
 * endQuietly always ends any open transaction. Config values carry their module name lowered by
 * ModuleNames.toKey and an update time, so loadMapValues can pick out one sync's batch and
 * readValue the newest value.
 */
package app.experiment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The "cdb" tables: config values (a), module metas (m_t), files (f) and experiments (exp). */
public final class LocalStore {
    public static final ArrayList<SchemaMigration> entries = new ArrayList<>();
    /**
     * Volatile so a helper set on one thread is seen on others; each method copies it to a local
     * once, so a concurrent change can't null it between the check and the use.
     */
    public static volatile DatabaseHelper dbHelper;

    private LocalStore() {
    }

    private static SQLiteDatabase writable() {
        DatabaseHelper helper = dbHelper;
        return helper != null ? helper.openWritable() : null;
    }

    private static SQLiteDatabase readable() {
        DatabaseHelper helper = dbHelper;
        return helper != null ? helper.openReadable() : null;
    }

    /**
     * Rebuilds every exp row as an Experiment; cfg is a comma list split into the parameter set,
     * e.g. "a,b" gives {a, b}, and a null or empty cfg gives an empty set; wo equal to 1 reads as
     * true. A failure midway returns the rows read so far.
     */
    public static ArrayList<Experiment> loadExports() {
        ArrayList<Experiment> list = new ArrayList<>();
        SQLiteDatabase db = readable();
        if (db == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("exp", null, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String cfg = cursor.getString(cursor.getColumnIndexOrThrow("cfg"));
                HashSet<String> params = new HashSet<>();
                if (cfg != null && !cfg.isEmpty()) {
                    params.addAll(Arrays.asList(cfg.split(",")));
                }
                list.add(new Experiment(cursor.getString(cursor.getColumnIndexOrThrow("fid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("lid")),
                        cursor.getString(cursor.getColumnIndexOrThrow("vid")), params,
                        cursor.getLong(cursor.getColumnIndexOrThrow("et")), true,
                        cursor.getInt(cursor.getColumnIndexOrThrow("wo")) == 1, (byte) 0));
            }
        } catch (Exception ignored) {
        } finally {
            SqlStore.closeCursor(cursor);
        }
        return list;
    }

    public static boolean replaceExports(List<Experiment> experiments) {
        SQLiteDatabase db = writable();
        if (db == null) {
            return false;
        }
        // Delete-all and reinserts share one transaction, so on an exception the old rows remain
        // and false is returned; the Experiment class lock orders this against other code locking
        // on it.
        synchronized (Experiment.class) {
            try {
                db.beginTransaction();
                db.delete("exp", null, null);
                for (Experiment experiment : experiments) {
                    db.insert("exp", null, experiment.toContentValues());
                }
                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                endQuietly(db);
            }
        }
    }

    public static String readValue(String key) {
        SQLiteDatabase db = readable();
        if (db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Newest row for the key across all modules: ordered by u_t descending and limited to
            // one row.
            cursor = db.query("a", new String[]{"v"}, "k=?", new String[]{key}, null, null, "u_t DESC", "1");
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            SqlStore.closeCursor(cursor);
        }
    }

    /** Values of one module written at updateTime (one sync's changes). */
    public static Map<String, String> loadMapValues(String module, long updateTime) {
        HashMap<String, String> map = new HashMap<>();
        SQLiteDatabase db = readable();
        if (db == null) {
            return map;
        }
        Cursor cursor = null;
        try {
            // updateTime is passed as a string; the INTEGER affinity of u_t makes SQLite compare
            // it as a number.
            cursor = db.query("a", new String[]{"k", "v"}, "m_n=? AND u_t=?",
                    new String[]{ModuleNames.toKey(module), String.valueOf(updateTime)}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                map.put(cursor.getString(0), cursor.getString(1));
            }
        } catch (Exception ignored) {
        } finally {
            SqlStore.closeCursor(cursor);
        }
        return map;
    }

    /**
     * Wraps the record in a one-element list so it goes through the same transaction path.
     */
    public static void saveFile(FileRecord record) {
        ArrayList<FileRecord> list = new ArrayList<>();
        list.add(record);
        saveFiles(list);
    }

    public static void saveFiles(List<FileRecord> records) {
        SQLiteDatabase db = writable();
        if (db == null || records.isEmpty()) {
            return;
        }
        // Each record replaces the row with the same f_n, so saving the same file twice keeps one
        // row.
        synchronized (CounterStore.class) {
            try {
                db.beginTransaction();
                for (FileRecord record : records) {
                    db.delete("f", "f_n=?", new String[]{record.fileName});
                    db.insert("f", null, record.toContentValues());
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                endQuietly(db);
            }
        }
    }

    /**
     * Files whose kind column a equals FileRecord.KIND_RS; null when no helper is set.
     */
    public static ArrayList<FileRecord> getDownloadFiles() {
        return queryFiles("a=?", new String[]{FileRecord.KIND_RS});
    }

    public static ArrayList<FileRecord> getNonRsFiles() {
        // Rows with a null a are matched explicitly because a<>? is not true for NULL in SQL.
        return queryFiles("a IS NULL OR a<>?", new String[]{FileRecord.KIND_RS});
    }

    public static FileRecord findFile(String fileName) {
        ArrayList<FileRecord> list = queryFiles("f_n=?", new String[]{fileName});
        // Null both when the store is unavailable and when nothing matches; with several rows of
        // one f_n, the first returned wins.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns null only when no helper is set, and a partial list if reading a row throws.
     */
    private static ArrayList<FileRecord> queryFiles(String where, String[] args) {
        SQLiteDatabase db = readable();
        if (db == null) {
            return null;
        }
        ArrayList<FileRecord> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query("f", null, where, args, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                list.add(new FileRecord(cursor));
            }
        } catch (Exception ignored) {
        } finally {
            SqlStore.closeCursor(cursor);
        }
        return list;
    }

    public static void deleteFiles(List<FileRecord> records) {
        SQLiteDatabase db = writable();
        if (db == null) {
            return;
        }
        // Deletes run without a transaction, so an exception stops the loop and leaves earlier
        // deletes in place.
        synchronized (CounterStore.class) {
            try {
                for (FileRecord record : records) {
                    db.delete("f", "f_n=?", new String[]{record.fileName});
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void saveMetas(List<ModuleRecord> records) {
        SQLiteDatabase db = writable();
        if (db == null || records.isEmpty()) {
            return;
        }
        // One m_t row per module name: the old row is deleted before the insert.
        synchronized (CounterStore2.class) {
            try {
                db.beginTransaction();
                for (ModuleRecord record : records) {
                    db.delete("m_t", "m_n=?", new String[]{record.name});
                    db.insert("m_t", null, record.toContentValues());
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                endQuietly(db);
            }
        }
    }

    public static ArrayList<ModuleRecord> loadMetas() {
        ArrayList<ModuleRecord> list = new ArrayList<>();
        SQLiteDatabase db = readable();
        if (db == null) {
            return list;
        }
        Cursor cursor = null;
        try {
            cursor = db.query("m_t", null, null, null, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                list.add(new ModuleRecord(cursor));
            }
        } catch (Exception ignored) {
        } finally {
            SqlStore.closeCursor(cursor);
        }
        return list;
    }

    public static void saveValues(List<ModuleConfig> configs) {
        SQLiteDatabase db = writable();
        if (db == null || configs.isEmpty()) {
            return;
        }
        synchronized (ValueStore.class) {
            try {
                db.beginTransaction();
                for (ModuleConfig config : configs) {
                    String module = ModuleNames.toKey(config.moduleName);
                    // Keeps one row per key and module pair; each row takes its config's own
                    // timestamp, which loadMapValues later uses to group one sync's values.
                    db.delete("a", "k=? AND m_n=?", new String[]{config.moduleKey, module});
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put("m_n", module);
                    values.put("k", config.moduleKey);
                    values.put("v", config.moduleValue);
                    values.put("u_t", config.timestamp);
                    db.insert("a", null, values);
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                endQuietly(db);
            }
        }
    }

    /**
     * inTransaction is checked so this does nothing after a failed beginTransaction;
     * endTransaction commits only if setTransactionSuccessful ran.
     */
    private static void endQuietly(SQLiteDatabase db) {
        try {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        } catch (Exception ignored) {
        }
    }
}
