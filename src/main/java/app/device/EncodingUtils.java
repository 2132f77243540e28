/*
 * Turns each byte into two hex characters. encode is another name for toHex.
 */
package app.device;

/**
 * Lower-case hex text of bytes; null in, null out.
 */
public abstract class EncodingUtils {
    public static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bArr) {
        if (bArr == null) {
            return null;
        }
        char[] out = new char[bArr.length * 2];
        for (int i = 0; i < bArr.length; i++) {
            // The high nibble comes first. Masking with 15 removes sign extension, so byte -1
            // (0xff) gives "ff" and 0x0a gives "0a".
            out[i * 2] = HEX[(bArr[i] >> 4) & 15];
            out[i * 2 + 1] = HEX[bArr[i] & 15];
        }
        return new String(out);
    }

    public static String encode(byte[] bArr) {
        return toHex(bArr);
    }
}
