/*
 * Report request named "BFU" whose body is a FlatBuffers table assembled in buildBody from
 * LocalStore data and experiment preferences. The module list stored in the "module_m_b_a" record,
 * the download files and the "bfdc" counter all go into one root table.
 */
package app.experiment;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import app.core.SdkFacade;
import cache.ExpiryGate;
import com.google.flatbuffers.FlatBufferBuilder;
import app.prefs.PreferencesFactory;

/**
 * The BFU request: locale, package, version code, the stored module ids of "module_m_b_a", the
 * "bfdc" count and the stored background files (name, md5).
 */
public final class DownloadDispatcher extends ReportRequest {
    public final SyncRequest request;
    public String modules;

    public DownloadDispatcher(Context context, ExpiryGate gate, SyncRequest request) {
        super(context, "BFU", gate);
        this.request = request;
    }

    @Override
    public byte[] buildBody() {
        for (ModuleRecord record : LocalStore.loadMetas()) {
            // With several matching records, the last one read wins.
            if ("module_m_b_a".equals(record.name)) {
                modules = record.modules;
            }
        }
        FlatBufferBuilder builder = new FlatBufferBuilder();
        // All strings and file tables are built before the root startTable, because
        // FlatBufferBuilder does not allow object construction to nest.
        int locale = builder.createString(Locale.getDefault().toString());
        int pkg = builder.createString(getContext().getPackageName());
        // Offset 0 equals the addOffset default, so a missing module list leaves slot 3 out of the
        // table.
        int mods = modules != null ? builder.createString(modules) : 0;
        ArrayList<FileRecord> files = LocalStore.getDownloadFiles();
        int filesVector = 0;
        if (files != null && !files.isEmpty()) {
            int[] offsets = new int[files.size()];
            for (int i = 0; i < offsets.length; i++) {
                FileRecord file = files.get(i);
                int name = builder.createString(file.fileName);
                // A null md5 becomes an empty string, so createString always gets a value.
                int md5 = builder.createString(file.md5 == null ? "" : file.md5);
                builder.startTable(2);
                builder.addOffset(1, md5, 0);
                builder.addOffset(0, name, 0);
                offsets[i] = builder.endTable();
            }
            // With no files, the vector offset stays 0 and slot 5 is omitted.
            filesVector = builder.createVectorOfTables(offsets);
        }
        int count = PreferencesFactory.getPreferences(getContext(), ExperimentPrefs.PREFS_NAME).getInt("bfdc", 0);
        builder.startTable(6);
        builder.addOffset(5, filesVector, 0);
        // A count of 0 matches the default and is not written.
        builder.addInt(4, count, 0);
        builder.addOffset(3, mods, 0);
        builder.addInt(2, SdkFacade.getBuildNumber(), 0);
        builder.addOffset(1, pkg, 0);
        builder.addOffset(0, locale, 0);
        builder.finish(builder.endTable());
        // Returns only the finished bytes, not the builder's whole buffer.
        return builder.sizedByteArray();
    }
}
