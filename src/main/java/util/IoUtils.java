/*
 * Helpers that read a whole stream into memory.
 */
package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class IoUtils {

    /** Reads the stream to its end; the stream is left open. */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // Loops until read returns -1. An empty stream gives a zero-length array, and an
        // IOException is thrown to the caller, discarding the bytes read so far.
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
