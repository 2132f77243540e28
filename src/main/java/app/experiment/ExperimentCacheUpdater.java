/*
 * Reloads file rows already marked with st 64 from table f and hands them to
 * ExperimentFileManager.refreshCachedExperiments, which rechecks each file's digest and queues
 * downloads for files that are missing or differ. The ExpiryGate base is given a 30-minute max age
 * through getMaxAgeMillis, and both isEnabled and deliver depend on CloudManager.syncEnabled.
 */
package app.experiment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cache.CloudManager;
import cache.ExpiryGate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import app.prefs.PreferencesFactory;

public final class ExperimentCacheUpdater extends ExpiryGate {
  public final long INTERVAL_MS;
  public final String key;

  public ExperimentCacheUpdater(Context context) {
    super(context);
    // Thirty minutes, 1,800,000 ms, reported to the base through getMaxAgeMillis.
    this.INTERVAL_MS = TimeUnit.MINUTES.toMillis(30);
    this.key = "";
  }

  @Override
  public final long getMaxAgeMillis() {
    return this.INTERVAL_MS;
  }

  @Override
  public final void deliver(SyncRequest syncRequest) {
    boolean valid = CloudManager.syncEnabled;
    if (!valid) {
      // The inherited disabled flag is cleared on this early exit just as at the end of a full
      // run.
      this.disabled = false;
      return;
    }

    ArrayList<FileRecord> fileList = null;
    DatabaseHelper helper = LocalStore.dbHelper;
    if (null != helper) {
      SQLiteDatabase db = helper.openReadable();
      if (null != db) {
        fileList = new ArrayList<>();

        Cursor cursor = null;
        try {
          String[] argsArray = new String[]{"64"};
          String tableName = "f";
          String selection = "st=?";
          cursor = db.query(tableName, null, selection, argsArray, null, null, null);
          if (null == cursor || !cursor.moveToFirst()) {

          } else {
            do {
              // Each row becomes a FileRecord; an exception from the query or from a row is
              // swallowed, and rows read before it are still refreshed.
              FileRecord rec = new FileRecord(cursor);
              fileList.add(rec);
            } while (cursor.moveToNext());
          }
        } catch (Exception e) {

        } finally {
          SqlStore.closeCursor(cursor);
        }
      }
    }

    if (null != fileList && !fileList.isEmpty()) {
      boolean allowDowngrade = false;
      // Passing false as forceDownload means scheduleDownload leaves any downloader already cached
      // for a file name in place.
      ExperimentFileManager.refreshCachedExperiments(fileList, allowDowngrade);
    }

    String key = this.getKey();
    if (!TextUtils.isEmpty(key)) {
      Context ctx = this.context;
      String prefName = ExperimentPrefs.PREFS_NAME;
      long now = System.currentTimeMillis();
      // Records the run time under the key; commit writes it synchronously.
      PreferencesFactory.getPreferences(ctx, prefName).edit().putLong(key, now).commit();
    }

    this.disabled = false;
  }

  @Override
  public final boolean isEnabled() {
    return CloudManager.syncEnabled;
  }

  @Override
  public final String getKey() {
    return this.key;
  }
}
