/*
 * Output counterpart of XorInputStream: every byte is XORed with the same key, so writing through
 * this stream and reading back with the same key gives the original bytes.
 */
package xorstreams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every byte XOR-ed with a one-byte key.
 */
public class XorOutputStream extends FilterOutputStream {
    public final byte key;

    public XorOutputStream(OutputStream out, byte key) {
        super(out);
        this.key = key;
    }

    @Override
    public void write(int b) throws IOException {
        // For example, 0x41 with key 0x0F writes 0x4E. Only the low eight bits are kept.
        out.write((b ^ key) & 0xff);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Masks into a copy so the caller's array stays unchanged, then passes the whole range to
        // the underlying stream in one write.
        byte[] masked = new byte[len];
        for (int i = 0; i < len; i++) {
            masked[i] = (byte) (b[off + i] ^ key);
        }
        out.write(masked, 0, len);
    }
}
