/*
 * Builds the AU usage report body as one FlatBuffers root table with 28 slots: locale, interval,
 * app and device details, install and update times, plugins, one table per ModuleRecord, config
 * params and a state JSON. Every string, vector and sub-table is created first, since a table can
 * only be opened once its children exist; the root is then filled, finished and returned as bytes.
 * Stat events AQB, AQ and AQE mark the start, the module count and the end, and versionCodes
 * collects each module's version by name. The version byte is 7 instead of the base's 6.
 */
package app.experiment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import app.core.SdkFacade
import app.device.CachedIdentity
import app.device.OperatorInfo
import app.device.PackageInfoUtils
import app.gslb.GslbBridge
import app.network.NetworkUtils
import app.prefs.PreferencesFactory
import codec.BufferEncoder
import com.google.flatbuffers.FlatBufferBuilder
import cache.ExpiryGate
import org.json.JSONObject
import java.util.Locale

/**
 * 使用情况上报请求 - 上报应用版本和设备使用数据
 *
 * 数据字段：
 * - 时间戳、安装时间、更新时间
 * - 设备信息（品牌、厂商、型号、网络类型等）
 * - 应用信息（包名、版本）
 * - 模块版本信息
 *
 * @param context Android上下文
 * @param request 上报请求参数
 * @param entries 模块记录数据
 */
internal class UsageReportRequest(context: Context, reportSettings: ExpiryGate, request: SyncRequest, val entries: ArrayList<ModuleRecord>) : ReportRequest(context, "AU", reportSettings) {

    /**
     * Maps name to versionCode for each entry seen by buildBody; a repeated name keeps its last
     * value, and nothing here clears it between calls.
     */
    val versionCodes = HashMap<String, Int>()
    val request: SyncRequest

    /**
     * 构建使用情况上报请求体
     */
    override fun buildBody(): ByteArray? {
        // AQB goes out before any work and AQE only after finish, so an exception in between
        // leaves AQB unmatched.
        val startBundle = Bundle()
        startBundle.putString("action_s", "AQB")
        startBundle.putString("name_s", request.reason.name)
        StatsReporter.sendEvent(startBundle, true)

        val flatBufferBuilder = FlatBufferBuilder()

        val locale = Locale.getDefault()

        val localeStr = flatBufferBuilder.createString(locale.toString())

        val interval = getIntervalMinutes()

        val sdkName = BufferEncoder.encodeString(flatBufferBuilder, SdkFacade.getSdkName())

        val packageName = flatBufferBuilder.createString(context.packageName)

        val version = SdkFacade.getVersionCode()

        val manufacturers = BufferEncoder.encodeString(flatBufferBuilder, SdkFacade.getManufacturers())
        val installTime = PackageInfoUtils.getFirstInstallTime(context)
        val updateTime = PackageInfoUtils.getLastUpdateTime(context)
        val plugins = SdkFacade.getPlugins()

        // No plugin list means vector offset 0, which equals the default, so field 12 is not
        // stored.
        val pluginOffsets: IntArray? = if (plugins != null) {
            writeOffsets(flatBufferBuilder, plugins)
        } else {
            null
        }

        val pluginVector: Int
        if (pluginOffsets != null) {
            // Vectors are written back to front: for offsets [a, b, c], c is added first, so
            // readers see a, b, c in list order.
            flatBufferBuilder.startVector(4, pluginOffsets.size, 4)
            var index = pluginOffsets.size - 1
            while (index >= 0) {
                flatBufferBuilder.addOffset(pluginOffsets[index])
                index--
            }
            pluginVector = flatBufferBuilder.endVector()
        } else {
            pluginVector = 0
        }

        val size = entries.size

        val queryBundle = Bundle()
        queryBundle.putString("action_s", "AQ")
        // source_s is "1" for a foreground reason and "0" otherwise; count_l is the number of
        // module entries.
        queryBundle.putString("source_s", if (request.reason.foreground) "1" else "0")
        queryBundle.putString("name_s", request.reason.name)
        queryBundle.putInt("count_l", size)
        StatsReporter.sendEvent(queryBundle, true)

        val moduleOffsets = IntArray(size)

        for (i in 0 until size) {
            val entry = entries[i]
            // modules holds comma-separated ints: "3,7," splits to ["3","7",""], the trailing
            // empty part is dropped, giving [3, 7]; an empty or non-numeric middle part, as in
            // "3,,7", throws NumberFormatException.
            val moduleIds = if (TextUtils.isEmpty(entry.modules)) {
                null
            } else {
                val parts = entry.modules.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                IntArray(parts.size) { Integer.parseInt(parts[it]) }
            }
            val moduleIdVector: Int
            // An empty or missing id list leaves field 1 of the module table absent.
            if (moduleIds != null && moduleIds.isNotEmpty()) {
                flatBufferBuilder.startVector(4, moduleIds.size, 4)
                var index = moduleIds.size - 1
                while (index >= 0) {
                    flatBufferBuilder.addInt(moduleIds[index])
                    index--
                }
                moduleIdVector = flatBufferBuilder.endVector()
            } else {
                moduleIdVector = 0
            }

            versionCodes.put(entry.name, entry.versionCode)

            val nameOffset = flatBufferBuilder.createString(entry.name)
            val versionCode = entry.versionCode

            // The name and the id vector are created before startTable(3). Fields: 0 name, 1 module ids, 2
            // versionCode.
            flatBufferBuilder.startTable(3)

            flatBufferBuilder.addInt(2, versionCode, 0)
            flatBufferBuilder.addOffset(1, moduleIdVector, 0)
            flatBufferBuilder.addOffset(0, nameOffset, 0)

            val offset = flatBufferBuilder.endTable()
            // moduleOffsets keeps list order so that the reverse loop below can restore it.
            moduleOffsets[i] = offset
        }

        // With no entries an empty vector is still written, so field 13 is always present.
        flatBufferBuilder.startVector(4, size, 4)

        var index = size - 1
        while (index >= 0) {
            flatBufferBuilder.addOffset(moduleOffsets[index])
            index--
        }

        val moduleVector = flatBufferBuilder.endVector()

        // adc defaults to 0, and a 0 equals the field default, so in that case it is not stored.
        val adc = PreferencesFactory.getPreferences(context, ExperimentPrefs.PREFS_NAME).getInt("adc", 0)

        val paramOffsets = ReportRequest.encodeParams(flatBufferBuilder)
        val paramVector: Int

        if (paramOffsets != null) {
            flatBufferBuilder.startVector(4, paramOffsets.size, 4)
            index = paramOffsets.size - 1
            while (index >= 0) {
                flatBufferBuilder.addOffset(paramOffsets[index])
                index--
            }
            paramVector = flatBufferBuilder.endVector()
        } else {
            paramVector = 0
        }

        val token = BufferEncoder.encodeString(flatBufferBuilder, PreferencesFactory.getPreferences(context, ExperimentPrefs.PREFS_NAME).getString("t", null))

        val androidId = BufferEncoder.encodeString(flatBufferBuilder, CachedIdentity.getDeviceId())
        val networkType = NetworkUtils.getNetworkTypeCode(context)
        val brand = flatBufferBuilder.createString(Build.BRAND)

        val manufacturer = flatBufferBuilder.createString(Build.MANUFACTURER)

        val model = Build.MODEL
        val modelStr = flatBufferBuilder.createString(model)

        val state = JSONObject()
        // The returned Boolean is unused; within 5 s of the last start, or without a snapshot,
        // this writes "{}".
        ReportRequest.addRecentState(state)
        val stateJson = state.toString()
        val stateStr = flatBufferBuilder.createString(stateJson)

        val now = System.currentTimeMillis()
        val branding = BufferEncoder.encodeString(flatBufferBuilder, SdkFacade.getBrand())
        val platform: Int = BufferEncoder.encodeString(flatBufferBuilder, SdkFacade.getPlatform())
        val sdkInt: Int = Build.VERSION.SDK_INT

        // When both checks below hold, the installer is sent as an empty string instead of the
        // value from PackageInfoUtils.
        val installer: String?

        if (SdkFacade.isTransferNetwork() && GslbBridge.isEnabled()) {
            installer = ""
        } else {
            installer = PackageInfoUtils.getInstallerPackage(context)
        }

        val installerStr = BufferEncoder.encodeString(flatBufferBuilder, installer)

        val simCountry = BufferEncoder.encodeString(flatBufferBuilder, OperatorInfo.getCachedSimCountry(context))
        val networkCountry = BufferEncoder.encodeString(flatBufferBuilder, OperatorInfo.getCachedNetworkCountry(context))
        val appIdentifier = SdkFacade.getAppIdentifier()
        val appIdentifierStr = BufferEncoder.encodeString(flatBufferBuilder, appIdentifier)
        // Every string and vector offset used below is created before startTable(28); the root table has
        // field slots 0 to 27.
        flatBufferBuilder.startTable(28)

        // Larger fields go first (longs, then 4-byte offsets and ints, then the short and the
        // byte) so the builder needs little alignment padding; slot numbers may come in any order.
        flatBufferBuilder.addLong(11, updateTime, 0L)
        flatBufferBuilder.addLong(10, installTime, 0L)
        flatBufferBuilder.addLong(2, now, 0L)
        flatBufferBuilder.addOffset(27, stateStr, 0)
        flatBufferBuilder.addOffset(26, modelStr, 0)
        flatBufferBuilder.addOffset(25, manufacturer, 0)
        flatBufferBuilder.addOffset(24, brand, 0)
        flatBufferBuilder.addOffset(22, androidId, 0)
        flatBufferBuilder.addOffset(21, appIdentifierStr, 0)
        flatBufferBuilder.addOffset(20, networkCountry, 0)
        flatBufferBuilder.addOffset(19, simCountry, 0)
        flatBufferBuilder.addOffset(18, installerStr, 0)
        flatBufferBuilder.addInt(17, sdkInt, 0)
        flatBufferBuilder.addOffset(16, token, 0)
        flatBufferBuilder.addOffset(15, paramVector, 0)
        flatBufferBuilder.addInt(14, adc, 0)
        flatBufferBuilder.addOffset(13, moduleVector, 0)
        flatBufferBuilder.addOffset(12, pluginVector, 0)
        flatBufferBuilder.addOffset(9, manufacturers, 0)
        flatBufferBuilder.addInt(8, version, 0)
        flatBufferBuilder.addOffset(7, packageName, 0)
        flatBufferBuilder.addOffset(6, sdkName, 0)
        flatBufferBuilder.addOffset(5, platform, 0)
        flatBufferBuilder.addOffset(4, branding, 0)
        // Slot 1 gets offset 0, its default, so nothing is stored for it.
        flatBufferBuilder.addOffset(1, 0, 0)
        flatBufferBuilder.addOffset(0, localeStr, 0)
        flatBufferBuilder.addShort(3, interval, 0)
        flatBufferBuilder.addByte(23, networkType, 0)

        val root = flatBufferBuilder.endTable()
        // The root must be finished and passed to finish() before the builder is encoded.
        flatBufferBuilder.finish(root)
        val endBundle = Bundle()
        endBundle.putString("action_s", "AQE")
        endBundle.putString("name_s", request.reason.name)
        StatsReporter.sendEvent(endBundle, true)
        // sizedByteArray copies just the finished data, not the unused space at the front of the
        // builder.
        return flatBufferBuilder.sizedByteArray()
    }

    override fun getVersion(): Byte {
        return 7
    }

    init {
        this.request = request
    }
}
