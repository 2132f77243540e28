/*
 * Hashes files, strings or byte arrays through DigestUtils and returns lowercase-free hex via
 * EncodingUtils.toHex. Null or empty input gives null instead of a hash.
 */
package app.device;

import java.io.File;

public abstract class FileDigest {

    /**
     * Returns null when DigestUtils cannot produce a digest, for example when the file cannot be
     * read.
     */
    public static String fileDigest(File file) {
        byte[] digest = DigestUtils.digest("", file);
        if (digest == null) {
            return null;
        }
        return EncodingUtils.toHex(digest);
    }

    public static String emptyDigest() {
        return new String(new byte[]{});
    }

    /**
     * Converts with the platform default charset before hashing.
     */
    public static String stringDigest(String str) {
        if (str == null) {
            return null;
        }
        return EncodingUtils.toHex(DigestUtils.digest("", str.getBytes()));
    }

    public static String bytesDigest(byte[] bArr) {
        if (bArr == null || bArr.length == 0) {
            return null;
        }
        return EncodingUtils.toHex(DigestUtils.digest("", bArr));
    }

}
