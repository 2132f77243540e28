/*
 * Keeps local experiment files in line with their FileRecord entries. refreshCachedExperiments
 * compares each local file's digest with the record's md5 and queues a download through
 * scheduleDownload for each missing or mismatched file. For each match it broadcasts the name and
 * reports a stats event, then sets st to 64 for those rows in table f. scheduleDownload keys
 * FileDownloader instances by file name in the shared WorkerPool cache and starts none when the
 * cache already holds one for that name.
 */
package app.experiment;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;

import app.device.FileDigest;
import cache.CloudManager;
import kotlin.jvm.internal.Intrinsics;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public abstract class ExperimentFileManager {

  /**
   * The temp file name is fixed here, before any older downloader is cancelled, so the new task
   * gets its own timestamped path.
   */
  public static void scheduleDownload(FileRecord record, boolean forceRefresh) {
    ExperimentTempFile task = new ExperimentTempFile(record);

    if (forceRefresh) {
      WorkerPool manager = ExperimentManagerProvider.getInstance();
      synchronized (WorkerPool.cacheLock) {
        String fileName = record.fileName;
        Map cache = manager.cache;
        FileDownloader downloader = (FileDownloader) cache.get(fileName);
        if (null != downloader) {
          int currentState = downloader.state.get();
          // Under cacheLock an existing downloader is moved to state 16, its target and temp files
          // are deleted and its cache entry is dropped, so the check below starts a fresh
          // download.
          if (currentState != 16) {
            downloader.updateState(16);
          }

          ExperimentTempFile t = downloader.task;
          File file = t.record.getFile();
          if (file.exists()) {
            file.delete();
          }

          File tmp = t.tempFile;
          if (tmp.exists()) {
            tmp.delete();
          }

          Map cacheMap = manager.cache;
          cacheMap.remove(fileName);
        }

      }
    }

    WorkerPool manager = ExperimentManagerProvider.getInstance();
    ExperimentHolder holder = new ExperimentHolder(record);
    String fileName = record.fileName;
    // Without forceRefresh an existing entry for the name wins and this call queues nothing; the
    // new downloader is started before it is stored in the cache.
    if (manager.cache.get(fileName) == null) {
      FileDownloader downloader = new FileDownloader(task, holder);
      manager.executor.execute(downloader);
      manager.cache.put(fileName, downloader);
    }
  }

  public static void refreshCachedExperiments(ArrayList<FileRecord> files, boolean forceDownload) {
    if (files.isEmpty()) {
      return;
    }

    ArrayList<FileRecord> validList = new ArrayList<>();
    for (FileRecord file : files) {
      File localFile = file.getFile();
      boolean exists = localFile.exists();
      boolean needsUpdate = true;
      if (exists) {
        // A missing file, or one whose digest differs from the record's md5, is downloaded again.
        String md5 = FileDigest.fileDigest(localFile);
        boolean same = Intrinsics.areEqual(file.md5, md5);
        if (same) {
          needsUpdate = false;
        }
      }

      if (needsUpdate) {
        scheduleDownload(file, forceDownload);
      } else {
        validList.add(file);
        CloudManager.broadcastString(file.fileName);

        String name = file.fileName;
        String md5 = file.md5;
        // Duration is elapsedRealtime minus the record's timestamp, so that field must come from
        // the same clock; e.g. 90000 now and 60000 stored report 30000.
        long duration = SystemClock.elapsedRealtime() - file.timestamp;
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "FN");
        bundle.putString("name_s", name);
        bundle.putInt("number_l", 3);
        bundle.putString("id_s", md5);
        bundle.putLong("duration_l", duration);
        StatsReporter.sendEvent(bundle, true);
      }
    }

    DatabaseHelper helper = LocalStore.dbHelper;
    if (null != helper) {
      SQLiteDatabase db = helper.openWritable();
      if (null != db) {
        try {
          // The update runs while holding the CounterStore.class lock; any exception from building
          // or running it is ignored.
          synchronized (CounterStore.class) {
            ContentValues values = new ContentValues();
            values.put("st", Integer.valueOf(64));
            // One placeholder per verified name: two names give f_n IN (?,?), bound to the names
            // in list order.
            StringBuilder whereBuilder = new StringBuilder("f_n IN (");
            int idx = 0;
            int count = validList.size();
            while (idx < count) {
              if (idx > 0) {
                whereBuilder.append(",");
              }
              whereBuilder.append("?");
              idx++;
            }
            StringBuilder finalWhere = whereBuilder;
            finalWhere.append(")");

            ArrayList<String> args = new ArrayList<>();
            for (FileRecord fr : validList) {
              args.add(fr.fileName);
            }

            String whereClause = finalWhere.toString();
            int size = args.size();
            String[] argsArray = new String[size];
            int argIdx = 0;
            while (argIdx < size) {
              argsArray[argIdx] = args.get(argIdx);
              argIdx++;
            }

            // Marks every verified file row with st 64, the value ExperimentCacheUpdater queries
            // on.
            db.update("f", values, whereClause, argsArray);
          }
        } catch (Exception e) {
        }
      }
    }
  }


}
