/*
 * Hashes a byte array in one update, or a file in 8 KB chunks, through
 * java.security.MessageDigest, with the algorithm named by the caller, such as "SHA-256".
 */
package app.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Message digests of bytes and files. Any failure (unknown algorithm, unreadable file) gives null.
 */
public abstract class DigestUtils {

    public static byte[] digest(String algorithm, byte[] bArr) {
        // A null array gives null rather than the digest of no bytes.
        if (bArr == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(bArr);
            return md.digest();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] digest(String algorithm, File file) {
        // A missing path or a directory gives null before any digest object is made.
        if (file == null || !file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Reading in chunks keeps memory flat for large files. Only the bytes actually read
            // into the last chunk are hashed.
            while ((read = in.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            return md.digest();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on both success and failure. in is still null if the digest lookup or the file
            // open failed.
            apollo.download.MimeTypes.closeQuietly(in);
        }
    }
}
