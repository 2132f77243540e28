/*
 * Turns a string into Base64 text after XOR-ing each of its UTF-8 bytes with one fixed key, and
 * reverses those steps; because XOR with the same key undoes itself,
 * decodeBase64Xor(encodeBase64Xor(s)) returns s.
 */
package app.experiment

import android.util.Base64
import kotlin.experimental.xor

object Base64XorCodec {
    fun encodeBase64Xor(str128: String): String {
        val bytes: ByteArray = str128.toByteArray(Charsets.UTF_8)
        for (i in bytes.indices) {
            val xorKey = 0x23
            bytes[i] = (bytes[i] xor xorKey.toByte()).toByte()
        }
        val encodeToString = Base64.encodeToString(bytes, Base64.DEFAULT)
        return encodeToString
    }

    fun decodeBase64Xor(str128: String): String {
        val bytes: ByteArray = Base64.decode(str128, Base64.DEFAULT)
        for (i in bytes.indices) {
            val xorKey = 0x23
            bytes[i] = (bytes[i] xor xorKey.toByte()).toByte()
        }
        return String(bytes, Charsets.UTF_8)
    }
}
