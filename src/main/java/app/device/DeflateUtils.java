/*
 * Compresses a byte range into an in-memory raw deflate stream at the highest compression level.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public abstract class DeflateUtils {

    public static byte[] deflate(byte[] data) {
        return deflate(data, 0, data.length);
    }

    public static byte[] deflate(byte[] data, int offset, int length) {
        // With nowrap true the output has no zlib header or checksum, so the reading side must
        // inflate with nowrap as well.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DeflaterOutputStream output = new DeflaterOutputStream(buffer, deflater);
        // Write failures are swallowed, and whatever bytes were produced so far are returned.
        try {
            output.write(data, offset, length);
            output.finish();
            output.flush();
        } catch (Exception ignored) {
        } finally {
            try {
                output.close();
            } catch (IOException ignored) {
            }
            // The stream does not end a Deflater it was handed, so end is called here to release
            // its native memory.
            deflater.end();
        }
        return buffer.toByteArray();
    }
}
