/*
 * Parses a background sync response held in a FlatBuffer and stores the refresh settings, file
 * records and module values it carries, sending stats events along the way. The reader's first two
 * bytes are skipped, and then parseBody walks the table. A file that matches a stored download by
 * both name and md5 is skipped. Module values are written only when the record's module string
 * differs from the one held by a DownloadDispatcher request. The result is the number of new or
 * changed file records, or -1 when the response status is nonzero.
 */
package app.experiment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.EOFException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.upload.Request;
import cache.CloudManager;
import kotlin.jvm.internal.Intrinsics;
import parser.FlatBufferParser;
import okio.BufferedSource;

public final class BackgroundUpdateHandler extends FlatBufferParser {

    public final SyncRequest syncRequest;

    /**
     * Taken once at construction from the monotonic clock and handed to every FileRecord built
     * from this response, so all records of one parse share the same reference time.
     */
    public final long startTime;


    public BackgroundUpdateHandler(Context context, SyncRequest request) {
        super(context);
        this.syncRequest = request;
        this.startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void readHeader(BufferedSource reader) throws java.io.IOException {
        Intrinsics.checkNotNull(reader);
        // Consumes and discards a two-byte prefix before the body; okio's readShort throws
        // EOFException if fewer than two bytes remain.
        reader.readShort();
    }

    @Override
    public final Object parseBody(ByteBuffer bb) {
        RecordTableView parse = RecordTableView.parse(bb);
        parse.clearValue();

        short status = parse.getStatus(); // error code
        short intervals = parse.getInterval(); // interval in minutes
        int count = parse.getCount();
        int fileCount = parse.getFileCount();
        int moduleTypeCount = parse.getModuleTypeCount();
        long timestamp = parse.getTimestamp();

        int newCount;
        // Zero is the success code (ResultCodes.NO_ERROR); any other status skips every write
        // below and yields -1.
        if (status == 0) {
            Bundle metaInfo = new Bundle();
            // The short interval is promoted to long by 60L, so 30 minutes becomes 1,800,000 ms
            // without int overflow.
            metaInfo.putLong("bfsit", intervals * 60L * 1000);
            metaInfo.putInt("bfdc", count);
            ExperimentPrefs.saveBundle(metaInfo, getContext());

            ArrayList<FileRecord> recordArrayList = new ArrayList<>();
            // The history is copied into a mutable list because matched entries are removed as
            // they are found; a null history behaves as empty.
            ArrayList<FileRecord> histories = LocalStore.getDownloadFiles();
            if (histories != null) {
                recordArrayList.addAll(histories);
            }

            ArrayList<FileRecord> changedList = new ArrayList<>();
            ArrayList<FileRecord> fullList = new ArrayList<>();

            for (int i = 0; i < fileCount; i++) {
                KeyTable entry = parse.getEntry(i);
                FileRecord fileConfig = new FileRecord(entry, startTime);
                FileRecord known = null;
                // A record counts as known only when both fileName and md5 match, so the same name
                // with a new md5 is treated as changed. Because each match is removed, a second
                // identical entry in the response matches only if the history holds two copies;
                // otherwise it is counted as changed.
                for (FileRecord history : recordArrayList) {
                    if (Intrinsics.areEqual(history.fileName, fileConfig.fileName) && Intrinsics.areEqual(history.md5, fileConfig.md5)) {
                        known = history;
                        break;
                    }
                }
                if (known != null) {
                    // already stored with the same name and id
                    recordArrayList.remove(known);
                    continue;
                }

                changedList.add(fileConfig);

                final Bundle data = BundleUtils.createBundle("action_s", "BFU");
                data.putString("source_s", syncRequest.reason.foreground ? "1" : "0");
                data.putString("name_s", fileConfig.fileName);
                data.putString("id_s", fileConfig.md5);

                data.putLong("publish_time_l", fileConfig.lastUpdated);

                long cost = 0;
                // A zero publish time reports a cost of 0; otherwise, for example, timestamp 5000
                // and lastUpdated 3000 give 2000, in whatever unit both values share.
                if (fileConfig.lastUpdated != 0) {
                    cost = timestamp - fileConfig.lastUpdated;
                }
                data.putLong("receive_time_cost_l", cost);

                StatsReporter.sendEvent(data, true);

                // Every record that reaches this point is added to both changedList and fullList,
                // so the two lists always end with the same contents.
                fullList.add(fileConfig);
            }

            LocalStore.saveFiles(changedList);
            ExperimentFileManager.refreshCachedExperiments(fullList, true);


            Request request = this.getRequest();
            // With no DownloadDispatcher request, sentModules falls back to Boolean.FALSE, which
            // never equals a String or null, so every module type counts as changed.
            DownloadDispatcher dispatcher = request instanceof DownloadDispatcher ? (DownloadDispatcher) request : null;

            int moduleCount = 0;
            StringBuilder fileNames = new StringBuilder();
            ArrayList<ModuleRecord> moduleList = new ArrayList<>();
            ArrayList<ModuleConfig> moduleConfigs = new ArrayList<>();
            long time = System.currentTimeMillis();
            for (int i = 0; i < moduleTypeCount; i++) {
                ModuleTable afTable = parse.getAttribute(i);
                int aCount = afTable.getCount(); // module size
                // aCount, read from the table above, bounds the inner module loop.
                ModuleRecord record = new ModuleRecord(afTable);


                String modules = record.modules;
                Object sentModules = dispatcher == null ? null : dispatcher.modules;
                if (sentModules == null) {
                    sentModules = Boolean.FALSE;
                }
                boolean changed = !Intrinsics.areEqual(modules, sentModules);

                moduleList.add(record);

                // Builds one name per module type joined by '|', e.g. modules "x" then "y" give
                // "module_m_b_a=x|module_m_b_a=y".
                if (fileNames.length() > 0)
                    fileNames.append('|');
                fileNames.append("module_m_b_a");
                fileNames.append('=');
                fileNames.append(record.modules);

                for (int j = 0; j < aCount; j++) {
                    FieldTable modTable = afTable.getModuleAt(j);
                    // Counts every module across all types, unchanged ones included, so number_l
                    // can exceed the size of moduleConfigs.
                    moduleCount++;
                    // All configs from one response carry the same time, and that same value is
                    // later passed to CloudManager.sendTimestamp.
                    ModuleConfig moduleConfig = new ModuleConfig(modTable, time);
                    if (changed) {
                        moduleConfigs.add(moduleConfig);
                    }
                }
            }

            String files = fileNames.toString();
            final Bundle data = BundleUtils.createBundle("action_s","BAR");
            data.putString("source_s", syncRequest.reason.foreground ? "1" : "0");
            if (files != null)
                data.putString("name_s", files);
            data.putInt("count_l", moduleTypeCount);
            data.putInt("number_l", moduleCount);

            StatsReporter.sendEvent(data, true);

            LocalStore.saveMetas(moduleList);

            // Existing rows for module_m_b_a in table "a" are deleted only when at least one
            // changed config will replace them. The lock on CounterStore2.class serializes this
            // with any other code that synchronizes on that class, and a failed delete is ignored
            // so saving continues.
            if (LocalStore.dbHelper != null && !moduleConfigs.isEmpty()) {
                SQLiteDatabase db = LocalStore.dbHelper.openWritable();
                if (db != null) {

                    synchronized (CounterStore2.class) {
                        try {
                            db.delete("a", "m_n=?", new String[]{"module_m_b_a"});
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // Cached entries for the changed configs are dropped before their new values are
            // stored.
            ExperimentCache.removeEntries(moduleConfigs);
            LocalStore.saveValues(moduleConfigs);
            CloudManager.sendTimestamp(getContext(), time);

            // The result counts file records only, not modules.
            newCount = changedList.size();
        } else {
            newCount = -1;
        }
        return newCount;
    }
}
