/*
 * Reads a FlatBuffers sync response and saves the timing settings it carries. Each module entry
 * becomes a ModuleRecord plus ModuleConfig items. When the module's version code differs from the
 * one the request carried, those items are sorted into three lists by moduleVersion. Next it
 * rebuilds the experiment list from the root's records, reports counts, saves records and configs
 * through LocalStore, and deletes the stored values of the removal list in one transaction. Last,
 * it hands the module names and the other-kind keys to CloudManager. It returns Boolean.FALSE when
 * getMajor is non-zero and Boolean.TRUE otherwise.
 */
package app.experiment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import cache.CloudManager;
import app.upload.Request;
import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdSyncParser extends ResponseParser {
    public AdSyncParser(Context ctx, SyncRequest req) {
        super(ctx, req);
    }

    @Override
    public final Object parseResponse(ByteBuffer buffer) {
        RootTable root = RootTable.fromBuffer(buffer);
        root.finish();
        // A non-zero major ends parsing before any setting, record or event is written.
        if (root.getMajor() != 0) {
            return Boolean.FALSE;
        }
        short interval = root.getMinor();
        int totalRecords = root.getVersion();
        int length = root.getNumber();
        long now = root.getTimestamp();
        Bundle timing = BundleUtils.createBundle("t", root.getDescription());
        // Minor is taken as minutes and stored in milliseconds, with the cast to long done first:
        // 5 becomes 5 * 60 * 1000 = 300000.
        timing.putLong("asit", ((long) interval) * 60 * 1000);
        timing.putInt("adc", totalRecords);
        Context ctx = getContext();
        ExperimentPrefs.saveBundle(timing, ctx);
        List<ModuleRecord> records = new ArrayList();
        List<ModuleConfig> configs = new ArrayList();
        List<ModuleConfig> toRemove = new ArrayList();
        HashSet<String> modules = new HashSet();
        HashMap<String, ArrayList<ExperimentKey>> otherMap = new HashMap();
        long parseTime = System.currentTimeMillis();
        StringBuilder rows = new StringBuilder();
        Request request = getRequest();
        // Known version codes come only from a UsageReportRequest; for any other request vcMap
        // stays null and every module counts as new.
        Map<String, Integer> vcMap = null;
        if (request instanceof UsageReportRequest) {
            vcMap = ((UsageReportRequest) request).getVersionCodes();
        }
        int addTotalCount = 0;
        for (int i = 0; i < length; i++) {
            boolean isNew;
            ModuleRecord record;
            ExperimentListTable rec = root.getPreference(i);
            int count = rec.getCount();
            record = new ModuleRecord(rec);
            String moduleName = record.name;
            Bundle sendAum = new Bundle();
            sendAum.putString("action_s", "AUM");
            sendAum.putString("name_s", moduleName);
            StatsReporter.logMarker(sendAum);
            int remoteVersionCode = record.versionCode;
            // A missing entry is replaced by Boolean false, which fails the Integer test, so the
            // module is new; it counts as unchanged only when a saved Integer equals the remote
            // code, e.g. saved 7 and remote 7.
            Object savedVersionCodeNumber = vcMap != null ? vcMap.get(moduleName) : null;
            if (savedVersionCodeNumber == null) {
                savedVersionCodeNumber = Boolean.valueOf(false);
            }
            if (!((savedVersionCodeNumber instanceof Integer) && remoteVersionCode == ((Integer) savedVersionCodeNumber).intValue())) {
                isNew = true;
            } else {
                isNew = false;
            }
            modules.add(moduleName);
            records.add(record);
            // Builds "name=versionCode" pairs joined by '|', such as "a=3|b=5", which
            // reportRequest later sends as the name.
            if (rows.length() > 0) {
                rows.append('|');
            }
            rows.append(moduleName).append('=');
            rows.append(record.versionCode);
            // The total adds the item counts of all modules, new or unchanged.
            addTotalCount += count;
            for (int j = 0; j < count; j++) {
                RecordTable rt = rec.getItem(j);
                ModuleConfig mc = new ModuleConfig(rt, moduleName, parseTime);
                // Only new modules sort their items: kind 0 goes to configs, -1 to otherMap under
                // the module name, 1 to toRemove, and any other kind is dropped; the events below
                // are still sent for unchanged modules.
                if (isNew) {
                    int kind = mc.moduleVersion;
                    if (!(kind == -1 || kind == 0)) {
                        if (kind == 1) {
                            toRemove.add(mc);
                        }
                    } else if (mc.moduleVersion == 0) {
                        configs.add(mc);
                    } else {
                        ArrayList<ExperimentKey> list = otherMap.get(moduleName);
                        if (list == null) {
                            list = new ArrayList();
                            otherMap.put(moduleName, list);
                        }
                        list.add(new ExperimentKey(mc.moduleKey, mc.moduleValue));
                    }
                }
                Bundle update = BundleUtils.createBundle("action_s", "AU");
                update.putString("source_s", this.syncRequest.reason.foreground ? "1" : "0");
                update.putString("name_s", record.name);
                update.putString("key_s", mc.moduleKey);
                update.putString("value_s", mc.moduleValue);
                update.putLong("publish_time_l", record.createdAt);
                // Cost is 0 when createdAt is 0, otherwise the root timestamp minus createdAt,
                // e.g. 5000 - 3000 = 2000.
                update.putLong("receive_time_cost_l", record.createdAt == 0 ? 0 : now - record.createdAt);
                // Only the one key compared here is sent unthrottled, so its events skip the
                // sampling in sendEvent.
                StatsReporter.sendEvent(update, !Intrinsics.areEqual(mc.moduleKey, "eHVrJnB"));
                // The module's Bundle is reused: after its AUM marker was logged it is cleared and
                // refilled for each item's AMK marker.
                sendAum.clear();
                sendAum.putString("action_s", "AMK");
                sendAum.putString("name_s", mc.moduleKey);
                sendAum.putString("flag_s", "true");
                StatsReporter.logMarker(sendAum);
            }
        }
        // Only the first 100 kind-0 configs reach ExperimentCache, while LocalStore.saveValues
        // below gets the full list.
        ExperimentCache.putEntries(configs.subList(0, Math.min(100, configs.size())));
        ArrayList<Experiment> stateList = new ArrayList();
        int recordSize = root.getLength();
        for (int i = 0; i < recordSize; i++) {
            BufferTableView expRecord = root.getRecord(i);
            Set<String> nameList = new HashSet();
            // length is reused here as the name count of each record.
            length = expRecord.getSequence();
            for (int j = 0; j < length; j++) {
                nameList.add(expRecord.getNameAt(j));
            }
            // The two false arguments are fixed for every experiment built from the response.
            stateList.add(new Experiment(expRecord.getTitle(), expRecord.getPath(), expRecord.getLabel(), nameList, expRecord.getTimestamp(), false, false, expRecord.getFlags()));
        }
        ExperimentManager.reconcileExperiments(stateList);
        StatsReporter.reportRequest(this.syncRequest, rows.toString(), modules.size(), addTotalCount);
        LocalStore.saveMetas(records);
        Bundle metasSaved = new Bundle();
        metasSaved.putString("action_s", "AMI");
        StatsReporter.sendEvent(metasSaved, true);
        LocalStore.saveValues(configs);
        Bundle valuesSaved = new Bundle();
        valuesSaved.putString("action_s", "AI");
        StatsReporter.sendEvent(valuesSaved, true);
        // Removals run only when dbHelper exists and a writable database opens; otherwise toRemove
        // is skipped without a report.
        DatabaseHelper helper = LocalStore.dbHelper;
        if (helper != null) {
            SQLiteDatabase database = helper.openWritable();
            if (database != null) {
                if (!toRemove.isEmpty()) {
                    // drop the stored values of the entries marked for removal
                    synchronized (ValueStore.class) {
                        // Holding the ValueStore class lock keeps these deletes apart from any
                        // other code that locks that class.
                        try {
                            database.beginTransaction();
                            for (ModuleConfig mc : toRemove) {
                                // A row matches on the config key and on the module name converted
                                // by ModuleNames.toKey.
                                database.delete("a", "k=? AND m_n=?",
                                        new String[]{mc.moduleKey, ModuleNames.toKey(mc.moduleName)});
                            }
                            // Reached only when every delete succeeded; an exception skips it, so
                            // endTransaction rolls back all the deletes.
                            database.setTransactionSuccessful();
                        } catch (Exception e) {
                            // a failed removal is ignored
                        } finally {
                            try {
                                // The check avoids calling endTransaction when beginTransaction
                                // itself threw.
                                if (database.inTransaction()) {
                                    database.endTransaction();
                                }
                            } catch (Exception e) {
                                // closing the transaction may fail; nothing to do
                            }
                        }
                    }
                }
            }
        }
        // CloudManager gets every module name seen, new or not, with the parse time and the kind
        // -1 keys.
        CloudManager.sendAll(ctx, modules, parseTime, otherMap);
        return Boolean.TRUE;
    }
}
