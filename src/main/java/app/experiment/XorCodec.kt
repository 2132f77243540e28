/*
 * XORs each UTF-8 byte of a string with one fixed key, and back; xorToString rewrites the caller's
 * array in place before decoding.
 */
package app.experiment

import kotlin.experimental.xor

object XorCodec {

    fun toXorBytes(string: String): ByteArray {
        val bytes = string.toByteArray(Charsets.UTF_8)
        for ( i in bytes.indices){
            bytes[i] = bytes[i].xor(0x78)
        }
        return bytes
    }

    fun xorToString(bytes: ByteArray): String {
        for ( i in bytes.indices){
            bytes[i] = bytes[i].xor(0x78)
        }
        val string = String(bytes, Charsets.UTF_8)
        return string
    }

}
