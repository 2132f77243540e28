/*
 * Base for report requests whose body is precompressed and sent to the URL named by their
 * ExpiryGate's tag, with a fixed header int, XOR key byte and checksum padding, and version 6
 * unless a subclass overrides it. Its companion helpers write parts of a FlatBuffers body into the
 * caller's builder, so a subclass must call them before it opens the table that refers to their
 * offsets.
 */
package app.experiment

import android.content.Context
import app.config.KeywordConfig
import app.core.SdkFacade
import app.device.DeviceSnapshot
import app.device.TimeUtils
import com.google.flatbuffers.FlatBufferBuilder
import header.HeaderBuilder
import app.upload.BodyRequest
import cache.ExpiryGate
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 上报请求基类
 *
 * @param context Android上下文
 * @param endpoint 请求标识
 */
internal abstract class ReportRequest(context: Context, endpoint: String, val settings: ExpiryGate) : BodyRequest(context, endpoint) {

    final override fun writeHeader(writer: HeaderBuilder?) {
        writer!!.writeInt(8216)
    }

    final override fun shouldPrecompress(): Boolean {
        return true
    }

    final override val name: String
        get() {
            // A null tag throws here; getUrl returns this name, so it throws too unless
            // overridden.
            return settings.tag!!
        }

    /** The request goes to its name, the URL its gate gives. */
    override fun getUrl(): String? = name

    final override fun getXorKey(): Byte {
        return 101
    }

    final override fun hasChecksumPadding(): Boolean {
        return true
    }

    override fun getVersion(): Byte {
        return 6
    }

    companion object {
        /**
         * Returns [TimeUtils.toUnit] in minutes, narrowed to a short
         */
        @JvmStatic
        fun getIntervalMinutes(): Short {
            // toShort keeps only the low 16 bits, so a value above 32767 wraps to a negative
            // short.
            return TimeUtils.toUnit(TimeUnit.MINUTES).toShort()
        }

        /**
         * Encode the config map as key/value tables
         */
        @JvmStatic
        fun encodeParams(builder: FlatBufferBuilder): IntArray? {
            val prefs = KeywordConfig.getPrefs()
            // An empty or missing map returns null, which callers turn into offset 0.
            val size = if (prefs != null) prefs.size else 0
            if (size > 0) {
                val offsets = IntArray(size)
                var count = 0
                for (key in prefs!!.keys) {
                    // offsets gets one endTable() result per key/value pair, in the map's key iteration
                    // order.
                    offsets[count] = run {
                        // Each value must be a non-null CharSequence, or the cast throws.
                        val value = prefs[key] as CharSequence
                        val keyOffset = builder.createString(key)
                        val valueOffset = builder.createString(value)
                        // Both strings exist before startTable, since FlatBuffers cannot create
                        // objects while a table is open.
                        builder.startTable(2)
                        builder.addOffset(1, valueOffset, 0)
                        builder.addOffset(0, keyOffset, 0)
                        builder.endTable()
                    }
                    count++
                }
                return offsets
            }
            return null
        }

        /** One string per list element (its text; "" for null), in list order. */
        @JvmStatic
        fun writeOffsets(builder: FlatBufferBuilder, list: List<*>): IntArray {
            return IntArray(list.size) { builder.createString(list[it]?.toString() ?: "") }
        }

        @JvmStatic
        fun addRecentState(root: JSONObject): Boolean {
            val now = System.currentTimeMillis()
            val lastBoot = SdkFacade.getLastStartTime()
            // Needs more than 5000 ms since the last start: a last start of 1000 and now of 5500
            // differ by 4500, so nothing is added and false is returned.
            if (now - lastBoot > 5000) {
                val state = DeviceSnapshot.load(SdkFacade.getContext())
                if (state != null) {
                    root.put("cip", "")
                    root.put("sta", JSONObject(state.stateJson))
                    root.put("ps", JSONObject(state.psJson))
                    // True only for a positive count, although the keys are already written.
                    if (state.count > 0) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
