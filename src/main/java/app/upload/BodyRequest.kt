package app.upload

import android.content.Context
import header.HeaderBuilder
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import xorstreams.XorOutputStream
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

/**
 * A binary POST to [getUrl]. The body frame written by [writeBody]:
 *
 *   header   what [writeHeader] wrote (HeaderBuilder bytes)
 *   byte     [getVersion]
 *   int      length of the encoded body
 *   int      CRC32 of the encoded body ([hasChecksumPadding]; else 0)
 *   bytes    encoded body: [buildBody] raw-deflated when [shouldPrecompress], then every byte
 *            XORed with [getXorKey]
 *
 * Replies come in the same shape (a parser's own header, version, length, CRC32, then a body
 * that XorInflaterStream(key = getXorKey()) decodes).
 */
abstract class BodyRequest(context: Context, private val path: String) : Request(context) {

    /** The request's name; by default its path. */
    open val name: String
        get() = path

    override fun getPath(): String = path

    open fun getVersion(): Byte = 0

    open fun getXorKey(): Byte = 0

    open fun getRequestId(): String? = null

    open fun writeHeader(builder: HeaderBuilder?) {
    }

    open fun shouldPrecompress(): Boolean = false

    open fun hasChecksumPadding(): Boolean = false

    @Throws(Exception::class)
    abstract fun buildBody(): ByteArray?

    override fun applyHeaders(context: Context, builder: okhttp3.Request.Builder) {
        builder.post(object : RequestBody() {
            override fun contentType(): MediaType = MEDIA_TYPE

            override fun writeTo(sink: BufferedSink) {
                writeBody(sink)
            }
        })
    }

    open fun writeBody(bufferedSink: BufferedSink) {
        val header = HeaderBuilder()
        writeHeader(header)
        val body = encodeBody(buildBody() ?: ByteArray(0))
        val crc = CRC32()
        crc.update(body)
        bufferedSink.write(header.toByteArray())
        bufferedSink.writeByte(getVersion().toInt())
        bufferedSink.writeInt(body.size)
        bufferedSink.writeInt(if (hasChecksumPadding()) crc.value.toInt() else 0)
        bufferedSink.write(body)
        bufferedSink.flush()
    }

    fun encodeBody(raw: ByteArray): ByteArray {
        var data = raw
        if (shouldPrecompress()) {
            val bos = ByteArrayOutputStream()
            val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
            DeflaterOutputStream(bos, deflater).use { it.write(data) }
            deflater.end()
            data = bos.toByteArray()
        }
        val out = ByteArrayOutputStream()
        XorOutputStream(out, getXorKey()).use { it.write(data) }
        return out.toByteArray()
    }

    companion object {
        @JvmField
        val MEDIA_TYPE: MediaType = "application/octet-stream".toMediaType()
    }
}
