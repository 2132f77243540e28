/*
 * InputStream wrapper that peeks at the first three bytes, records in bom whether they form a
 * UTF-8 byte order mark, and pushes them back. Reads through it therefore start at the very first
 * byte.
 */
package app.experiment;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** Detects a UTF-8 byte order mark at the start of a stream; the caller skips bom.bytes once. */
public final class BomDetectingInputStream extends InputStream {
    public enum Bom {
        NONE(new byte[0]), UTF_8(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});

        public final byte[] bytes;

        Bom(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    public final PushbackInputStream source;
    public final Bom bom;
    public boolean bomSkipped;

    public BomDetectingInputStream(InputStream in) throws IOException {
        // A pushback capacity of 3 matches the most bytes unread below.
        source = new PushbackInputStream(in, 3);
        byte[] head = new byte[3];
        int n = source.read(head, 0, 3);
        boolean utf8 = n == 3 && head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF;
        // n is -1 on an empty stream; nothing is unread then and bom stays NONE. Fewer than three
        // bytes are pushed back and count as no mark.
        if (n > 0) {
            source.unread(head, 0, n);
        }
        bom = utf8 ? Bom.UTF_8 : Bom.NONE;
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        source.close();
    }
}
