/*
 * Parses a foreground sync response. It saves the refresh settings, replaces the stored
 * app-version table, broadcasts the outcome, and, when cloud sync is enabled, checks and persists
 * each experiment file. An entry with properties is signed by an MD5 over its sorted name=value
 * pairs plus a constant suffix. A matching tag saves the file and queues a ConfigSaveTask, while a
 * mismatch stores the record with status 128. While the "vld" flag is set, stored files that the
 * response no longer lists are deleted from the store and from disk, and the flag is cleared. The
 * result is the persisted count, 0 when sync is disabled, or -1 on a nonzero status.
 */
package app.experiment;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import cache.CloudManager;
import kotlin.jvm.internal.Intrinsics;
import app.device.FileDigest;
import fileutil.FileUtils;
import parser.FlatBufferParser;
import app.prefs.PreferencesFactory;
import remoteconfig.BroadcastHelper;
import okio.BufferedSource;

public final class ForegroundUpdateHandler extends FlatBufferParser {

    public final SyncRequest syncRequest;

    /**
     * Serves both as the reference time for FileRecords and as the start point for the elapsed
     * milliseconds sent with status broadcasts.
     */
    public final long startTime;

    public ForegroundUpdateHandler(Context context, SyncRequest request) {
        super(context);
        this.syncRequest = request;
        this.startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void readHeader(BufferedSource reader) throws java.io.IOException {
        Intrinsics.checkNotNull(reader);
        // Skips a two-byte prefix; okio throws EOFException if the stream ends first.
        reader.readShort();
    }

    @Override
    public final Object parseBody(ByteBuffer bb) throws IOException {
        ExperimentTable experimentTable = ExperimentTable.wrap(bb);
        experimentTable.clearSlot();
        short status = experimentTable.getStatus();
        short interval = experimentTable.getInterval(); // interval in minutes
        int version = experimentTable.getVersion();
        int count = experimentTable.getCount();
        int length = experimentTable.getLength();
        long timestamp = experimentTable.getTimestamp();

        int newCount;
        // On a nonzero status, a broadcast reports zero items and the elapsed time since
        // construction, and nothing is stored.
        if (status != 0) {
            BroadcastHelper.broadcastStatus(getContext(),
                    syncRequest,
                    0, true, status, SystemClock.elapsedRealtime() - startTime);
            newCount = -1;
        } else {
            Bundle metaInfo = new Bundle();
            // Minutes are converted to milliseconds as a long, e.g. 15 gives 900,000.
            metaInfo.putLong("fsit", interval * 60L * 1000);
            metaInfo.putInt("fdc", version);
            ExperimentPrefs.saveBundle(metaInfo, getContext());

            ArrayList<AppVersionRecord> appVersions = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                ExperimentRecordTable recordTable = experimentTable.getItem(i);
                appVersions.add(new AppVersionRecord(recordTable));
            }

            if (LocalStore.dbHelper != null) {
                SQLiteDatabase db = LocalStore.dbHelper.openWritable();
                if (db != null) {
                    // Runs under the lock on BaseExperimentHandler.class inside one transaction.
                    // Every row of "aa" is deleted and the new rows inserted. If any step throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls back, so the
                    // old rows survive.
                    synchronized (BaseExperimentHandler.class) {
                        try {
                            System.currentTimeMillis();
                            db.beginTransaction();

                            db.delete("aa", null, null);

                            for (AppVersionRecord record : appVersions) {
                                db.insert("aa", null, record.toContentValues());
                            }

                            db.setTransactionSuccessful();
                        } catch (Exception e) {
                        } finally {
                            try {
                                // If beginTransaction itself failed there is no open transaction,
                                // and endTransaction is not called.
                                if (db.inTransaction()) {
                                    db.endTransaction();
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // A manual app-update check suppresses the success broadcast; every other reason sends
            // the item count and the elapsed time.
            if (syncRequest.reason != SyncReason.MANUAL_CHECK_APP_UPDATE) {
                BroadcastHelper.broadcastStatus(getContext(),
                        syncRequest,
                        appVersions.size(), true, status, SystemClock.elapsedRealtime() - startTime);
            }

            if (CloudManager.syncEnabled) {
                SharedPreferences cache = PreferencesFactory.getPreferences(getContext(), ExperimentPrefs.PREFS_NAME);
                // "vld" defaults to false. Only while it is true are stored files loaded as
                // deletion candidates, and each file found in the response then removes its match
                // from that list.
                boolean firstRun = cache.getBoolean("vld", false);
                ArrayList<FileRecord> actives = new ArrayList<>();
                if (firstRun) {
                    ArrayList<FileRecord> stored = LocalStore.getNonRsFiles();
                    if (stored != null)
                        actives.addAll(stored);
                }

                ArrayList<FileRecord> persists = new ArrayList<>();
                ArrayList<FileRecord> cachables = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    EntryTable entity = experimentTable.getVariant(i);
                    entity.getTitle();
                    FileRecord fileRecord = new FileRecord(entity, startTime);
                    int propertyCount = entity.getVersion(); // number of property entries
                    // An entry has properties only when getCount is exactly 1, and getVersion
                    // gives how many property pairs to read.
                    boolean hasProperties = entity.getCount() == 1;

                    // set when the entry matches a stored file; such a file is kept
                    FileRecord local = null;
                    // The do/while(false) block lets a break skip persisting, stats and caching
                    // for an entry that matched a stored file, while still reaching the removal
                    // from actives after the block.
                    do {
                        if (hasProperties) {
                            // Properties is a Hashtable, so a null name or value throws
                            // NullPointerException, and a repeated name keeps its last value.
                            Properties properties = new Properties();
                            for (int j = 0; j < propertyCount; j++) {
                                ItemTable entry = entity.getEntry(j);
                                properties.put(entry.getName(), entry.getValue());
                            }

                            // check signature.
                            HashMap<String, String> map = new HashMap<>();
                            Set<Map.Entry<Object, Object>> keySet = properties.entrySet();
                            for (Map.Entry<Object, Object> entry : keySet) {
                                map.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                            }

                            // Sorting by name makes the signature independent of the order of the
                            // entries. Pairs are joined without separators, e.g. {b=2, a=1} yields
                            // "a=1b=2" before the suffix is appended.
                            TreeMap<String, String> treeMap = new TreeMap<>(map);
                            Set<Map.Entry<String, String>> set = treeMap.entrySet();
                            StringBuilder sb = new StringBuilder();
                            for (Map.Entry<String, String> entry : set)
                                sb.append(entry.getKey()).append("=").append(entry.getValue());
                            sb.append("PiKI5^9@4z");
                            byte[] digests;
                            try {
                                MessageDigest md5 = MessageDigest.getInstance("MD5");
                                // A missing MD5 algorithm is rethrown as IOException, and an
                                // unsupported charset would also surface as an IOException, so
                                // either aborts the whole parse.
                                digests = md5.digest(sb.toString().getBytes("UTF-8"));
                            } catch (GeneralSecurityException we) {
                                throw new IOException(we);
                            }
                            sb = new StringBuilder();
                            // Each byte is masked to 0–255 and padded to two hex digits (0x0A
                            // becomes "0a"), giving a 32-character lowercase string that must
                            // equal the tag exactly.
                            for (int j = 0; j < digests.length; j++) {
                                String s = Integer.toHexString(digests[j] & 0xFF);
                                if (s.length() == 1)
                                    sb.append("0");
                                sb.append(s);
                            }
                            String signature = sb.toString();
                            boolean signed = TextUtils.equals(fileRecord.tag, signature);
                            if (signed) {
                                ExperimentFile experimentFile = new ExperimentFile(fileRecord, properties);
                                // The record is saved first, then the ConfigSaveTask is queued on
                                // the shared pool's executor and runs asynchronously.
                                LocalStore.saveFile(fileRecord);
                                WorkerPool pool = ExperimentManagerProvider.getInstance();
                                pool.executor.execute(new ConfigSaveTask(experimentFile));

                                if (firstRun) {
                                    for (FileRecord file : actives) {
                                        // For a signed entry, the stored file is matched by name
                                        // alone, and a match skips the rest of the block, so this
                                        // record is not added to persists.
                                        if (Intrinsics.areEqual(file.fileName, fileRecord.fileName)) {
                                            local = file;
                                            break;
                                        }
                                    }

                                    if (local != null)
                                        break;
                                }
                            } else {
                                // signature mismatch
                                fileRecord.status = 128;
                                LocalStore.saveFile(fileRecord);
                            }
                        }

                        if (firstRun) {
                            File file = new File(getContext().getFilesDir(), fileRecord.fileName);
                            // The path is checked to stay under the files directory before the
                            // file is touched.
                            if (isInsideDir(getContext().getFilesDir(), file) && file.exists()) {
                                String currentHash = FileDigest.fileDigest(file);
                                boolean matched = Intrinsics.areEqual(currentHash, fileRecord.md5);
                            }

                            // Here a stored file matches only on both name and md5, which is
                            // stricter than the name-only match used for signed entries.
                            for (FileRecord active : actives) {
                                if (Intrinsics.areEqual(active.fileName, fileRecord.fileName) && Intrinsics.areEqual(active.md5, fileRecord.md5)) {
                                    local = active;
                                    break;
                                }
                            }

                            if (local != null)
                                break;
                        }

                        persists.add(fileRecord);

                        // A stats event is sent only for files that CloudManager places in its
                        // bucket.
                        if (CloudManager.isInBucket(fileRecord.fileName)) {
                            final Bundle data = BundleUtils.createBundle("action_s", "FU");
                            data.putString("source_s", syncRequest.reason.foreground ? "1" : "0");
                            data.putString("name_s", fileRecord.fileName);
                            data.putString("id_s", fileRecord.md5);

                            data.putLong("publish_time_l", fileRecord.lastUpdated);
                            long cost = 0;
                            if (fileRecord.lastUpdated != 0) {
                                cost = timestamp - fileRecord.lastUpdated;
                            }
                            data.putLong("receive_time_cost_l", cost);

                            StatsReporter.sendEvent(data, true);
                        }

                        // Only entries without properties whose flags have bit 0 set are handed to
                        // the experiment cache refresh.
                        if ((fileRecord.flags & 1) == 1 && !hasProperties) {
                            cachables.add(fileRecord);
                        }
                    } while (false);

                    if (local != null) {
                        // Removing the match keeps that stored file from the deletion pass below.
                        actives.remove(local);
                    }
                }

                // delete stored files that no longer came back from the server
                if (firstRun) {
                    SharedPreferences prefs = PreferencesFactory.getPreferences(getContext(), ExperimentPrefs.PREFS_NAME);
                    // commit writes the flag synchronously, so the deletion pass runs at most once
                    // for each time the flag is set.
                    prefs.edit().putBoolean("vld", false).commit();
                    if (!actives.isEmpty()) {
                        LocalStore.deleteFiles(actives);
                        Context context = getContext();
                        for (FileRecord active : actives) {
                            File file = new File(context.getFilesDir(), active.fileName);
                            // A name that resolves outside the files directory, such as one
                            // containing "../", or a missing file is not deleted from disk, though
                            // its store record was already removed.
                            if (!isInsideDir(context.getFilesDir(), file) || !file.exists()) {
                                file = null;
                            }
                            if (file != null) {
                                FileUtils.delete(file);
                            }
                        }
                    }
                }

                // All unmatched records are saved together, and their count becomes the result.
                LocalStore.saveFiles(persists);
                ExperimentFileManager.refreshCachedExperiments(cachables, true);
                newCount = persists.size();
            } else {
                newCount = 0;
            }
        }
        return newCount;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator keeps "/x/files2"
     * from passing as inside "/x/files", and excludes the base directory itself. An IOException
     * counts as outside.
     */
    private static boolean isInsideDir(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
}
