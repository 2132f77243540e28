/*
 * Builds the binary body of the "FU" report as a FlatBuffers root table describing the device, the
 * app and locally stored files, with FQB and FQE stats events before and after, named after the
 * request's reason. Nested pieces (plugin list, params, app info, file history, strings) are
 * written first and their offsets kept, because a FlatBuffers table can only reference objects
 * already in the buffer. The 28-slot root table is then assembled and finished. Preferences are
 * read and written along the way: a changed recent-state JSON is stored, and the "vld" flag
 * decides whether the file history is included.
 */
package app.experiment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkFacade;
import app.device.CachedIdentity;
import app.device.OperatorInfo;
import app.device.PackageInfoUtils;
import app.gslb.GslbBridge;
import cache.ExpiryGate;
import codec.BufferEncoder;
import com.google.flatbuffers.FlatBufferBuilder;
import app.prefs.PreferencesFactory;

public final class DeviceInfoRequest extends ReportRequest {

    /**
     * The reason's name labels the begin and end events, and its foreground flag fills source_s of
     * the FQ event.
     */
    public final SyncRequest request;

    public DeviceInfoRequest(final Context context, final ExpiryGate flowControl, final SyncRequest request) {
        super(context, "FU", flowControl);
        this.request = request;
    }

    @Override
    public final byte[] buildBody() throws JSONException {
        Bundle beginBundle = BundleUtils.createBundle("action_s", "FQB");
        beginBundle.putString("name_s", request.reason.name());
        StatsReporter.sendEvent(beginBundle, true);

        FlatBufferBuilder builder = new FlatBufferBuilder();
        // The locale string, such as "en_US", fills slot 0 of the root table; this offset variable
        // is later reused to hold the finished root table.
        int keywordOffset = builder.createString(Locale.getDefault().toString());

        List plugins = SdkFacade.getPlugins();
        int[] pluginOffsets;
        // A null plugin list leaves pluginOffset at 0, which equals the slot default, so slot 12
        // is left out of the table.
        if (plugins != null) {
            pluginOffsets = ReportRequest.writeOffsets(builder, plugins);
        } else {
            pluginOffsets = null;
        }
        int pluginOffset = 0;
        if (pluginOffsets != null) {
            // Offsets are added in reverse because FlatBuffers builds vectors back to front, so
            // element 0 ends up being pluginOffsets[0].
            builder.startVector(4, pluginOffsets.length, 4);
            for (int i = pluginOffsets.length - 1; i >= 0; i--) {
                builder.addOffset(pluginOffsets[i]);
            }
            pluginOffset = builder.endVector();
        }

        // This follows the same pattern as plugins: a null result leaves slot 13 at its default 0.
        int[] paramsOffsets = ReportRequest.encodeParams(builder);
        int paramsOffset = 0;
        if (paramsOffsets != null) {
            builder.startVector(4, paramsOffsets.length, 4);
            for (int i = paramsOffsets.length - 1; i >= 0; i--) {
                builder.addOffset(paramsOffsets[i]);
            }
            paramsOffset = builder.endVector();
        }

        JSONObject jobj = new JSONObject();
        // jobj is serialized into slot 27 whatever the comparison with the stored "flli" value
        // finds.
        if (ReportRequest.addRecentState(jobj)) {
            String lastRS = PreferencesFactory.getPreferences(getContext(), ExperimentPrefs.PREFS_NAME).getString("flli", "");
            if (!jobj.toString().equals(lastRS)) {
                // store the changed state and mark it as valid
                ExperimentPrefs.putFlli(getContext(), jobj.toString());
                PreferencesFactory.getPreferences(getContext(), ExperimentPrefs.PREFS_NAME).edit().putBoolean("vld", true).commit();
            }
        }
        // The APK hash goes into slot 2 of the app info table, the package name into slot 0 and
        // the build number into slot 1; slot 3 is written as false, equal to its default.
        String s = PackageInfoUtils.loadApkHash(getContext());
        int signatureOffset = builder.createString(getContext().getPackageName());
        int versionCode = SdkFacade.getBuildNumber();
        int cacheVersionOffset = BufferEncoder.encodeString(builder, s);
        {
            // signatureOffset is reused, first for this table and then for the vector that wraps
            // it, which fills slot 15 of the root table.
            builder.startTable(4);
            builder.addOffset(2, cacheVersionOffset, 0);
            builder.addInt(1, versionCode, 0);
            builder.addOffset(0, signatureOffset, 0);
            builder.addBoolean(3, false, false);
            signatureOffset = builder.endTable();
        }
        // single-element vector holding the app info table
        builder.startVector(4, 1, 4);
        // The loop body runs exactly once, with i at 0 and then -1.
        for (int i = 0; i >= 0; i--) {
            builder.addOffset(signatureOffset);
        }
        signatureOffset = builder.endVector();
        int historyOffset = 0;
        int historyInfoCount = 0;
        // The file history is sent only while "vld" is not true; otherwise slots 16 and 17 stay 0
        // and are left out.
        if (!PreferencesFactory.getPreferences(getContext(), ExperimentPrefs.PREFS_NAME).getBoolean("vld", false)) {
            // Each FileRecord becomes a two-slot table with its name in slot 0 and its md5 in slot
            // 1.
            ArrayList files = LocalStore.getNonRsFiles();
            if (files != null && !files.isEmpty()) {
                int length = files.size();
                int[] offsets = new int[length];

                for (int i = 0; i < length; i++) {
                    FileRecord file = (FileRecord) files.get(i);
                    String t = file.fileName;
                    String format = file.md5;
                    {
                        int fileNameOffset = BufferEncoder.encodeString(builder, t);
                        int formatOffset = BufferEncoder.encodeString(builder, format);
                        {
                            builder.startTable(2);
                            builder.addOffset(1, formatOffset, 0);
                            builder.addOffset(0, fileNameOffset, 0);
                            offsets[i] = builder.endTable();
                        }
                    }
                }

                // The FQ event reports how many records are sent, e.g. 3 stored files give count_l
                // 3; source_s is "1" for a foreground reason and "0" otherwise.
                Bundle filesBundle = BundleUtils.createBundle("action_s", "FQ");
                filesBundle.putString("source_s", request.reason.foreground ? "1" : "0");
                filesBundle.putInt("count_l", length);
                StatsReporter.sendEvent(filesBundle, true);

                builder.startVector(4, length, 4);
                for (int i = length - 1; i >= 0; i--) {
                    builder.addOffset(offsets[i]);
                }
                historyOffset = builder.endVector();
            } else {
                // An empty or null list still sends FQ with count 0 but writes no history vector,
                // so slot 16 stays unset.
                Bundle filesBundle = BundleUtils.createBundle("action_s", "FQ");
                filesBundle.putString("source_s", request.reason.foreground ? "1" : "0");
                filesBundle.putInt("count_l", 0);
                StatsReporter.sendEvent(filesBundle, true);
            }
            // The "fdc" count from preferences fills slot 17 whether or not any files were found.
            historyInfoCount = PreferencesFactory.getPreferences(getContext(), ExperimentPrefs.PREFS_NAME).getInt("fdc", 0);
        }
        int brandOffset = builder.createString(Build.BRAND);
        int manufacturerOffset = builder.createString(Build.MANUFACTURER);
        int modelOffset = builder.createString(Build.MODEL);
        int deviceIdOffset = BufferEncoder.encodeString(builder, CachedIdentity.getDeviceId());
        int jsonOffset = builder.createString(jobj.toString());

        // The wall-clock time of the build goes into slot 2 as a long.
        long currentTimeMillis = System.currentTimeMillis();
        final short interval = ReportRequest.getIntervalMinutes();
        int channelIdOffset = BufferEncoder.encodeString(builder, SdkFacade.getChannelId());
        int modelOffset2 = BufferEncoder.encodeString(builder, SdkFacade.getDeviceModel());
        int nameOffset = BufferEncoder.encodeString(builder, SdkFacade.getSdkName());
        // The package name and build number are written again as root slots 7 and 8, apart from
        // the copies in the app info table.
        int signatureOffset2 = builder.createString(getContext().getPackageName());
        int versionCode2 = SdkFacade.getBuildNumber();
        {
            int brandOffset2 = BufferEncoder.encodeString(builder, SdkFacade.getBrand());
            long installTime = PackageInfoUtils.getFirstInstallTime(getContext());
            long lastUpdateTime = PackageInfoUtils.getLastUpdateTime(getContext());
            int tag = BufferEncoder.encodeString(builder, PreferencesFactory.getPreferences(getContext(), ExperimentPrefs.PREFS_NAME).getString("t", null));
            int sdkInt = android.os.Build.VERSION.SDK_INT;
            // The installer package is sent unless the network is available and GslbBridge is
            // enabled, in which case an empty string is encoded.
            int installPkgFlagOffset = BufferEncoder.encodeString(builder, SdkFacade.isNetworkAvailable() && GslbBridge.isEnabled() ? "" : PackageInfoUtils.getInstallerPackage(getContext()));
            int simCountryOffset = BufferEncoder.encodeString(builder, OperatorInfo.getCachedSimCountry(getContext()));
            int networkCountryOffset = BufferEncoder.encodeString(builder, OperatorInfo.getCachedNetworkCountry(getContext()));
            int appIdOffset = BufferEncoder.encodeString(builder, SdkFacade.getAppIdentifier());
            {
                // The root table has 28 slots (0 to 27); the order of the add calls only affects
                // byte layout, not which slot each value lands in.
                builder.startTable(28);

                builder.addLong(11, lastUpdateTime, 0L);
                builder.addLong(10, installTime, 0L);
                builder.addLong(2, currentTimeMillis, 0L);
                {
                    builder.addOffset(27, jsonOffset, 0);
                    builder.addOffset(26, deviceIdOffset, 0);
                    builder.addOffset(25, modelOffset, 0);
                    builder.addOffset(24, manufacturerOffset, 0);
                    builder.addOffset(23, brandOffset, 0);
                    builder.addOffset(22, appIdOffset, 0);
                    builder.addOffset(21, networkCountryOffset, 0);
                    builder.addOffset(20, simCountryOffset, 0);
                    builder.addOffset(19, installPkgFlagOffset, 0);
                    builder.addInt(18, sdkInt, 0);
                }
                builder.addInt(17, historyInfoCount, 0);
                builder.addOffset(16, historyOffset, 0);
                builder.addOffset(15, signatureOffset, 0);
                builder.addOffset(14, tag, 0);
                builder.addOffset(13, paramsOffset, 0);
                builder.addOffset(12, pluginOffset, 0);
                builder.addOffset(9, brandOffset2, 0);
                builder.addInt(8, versionCode2, 0);
                builder.addOffset(7, signatureOffset2, 0);
                builder.addOffset(6, nameOffset, 0);
                builder.addOffset(5, modelOffset2, 0);
                builder.addOffset(4, channelIdOffset, 0);
                // Slot 1 gets offset 0, equal to its default, so nothing is written for it.
                builder.addOffset(1, 0, 0);
                builder.addOffset(0, keywordOffset, 0);
                // interval is stored as a short in slot 3; a value of 0 equals the default and is
                // omitted.
                builder.addShort(3, interval, 0);
                keywordOffset = builder.endTable();
            }
        }
        // Finishing with the root table offset makes it the buffer's root, and sizedByteArray then
        // copies out only the used bytes.
        builder.finish(keywordOffset);
        Bundle endBundle = BundleUtils.createBundle("action_s", "FQE");
        endBundle.putString("name_s", request.reason.name());
        StatsReporter.sendEvent(endBundle, true);
        return builder.sizedByteArray();
    }

}
