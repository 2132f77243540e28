/*
 * Computes a CRC32 of a byte array, returning -1 instead of throwing, including on null input.
 */
package app.account;

import java.util.zip.CRC32;

public abstract class Crc32Util {
    public static long crc32(byte[] data) {
        try {
            CRC32 crc = new CRC32();
            crc.update(data);
            return crc.getValue();
        } catch (Exception e) {
            return -1;
        }
    }
}
