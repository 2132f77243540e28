/*
 * Decodes a stream in two layers. The nested XorInputStream unmasks every byte read from the
 * source, and the inflater above it then decompresses raw deflate data. Because the Inflater is
 * created here rather than left to the superclass, close must end it itself.
 */
package xorstreams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Decodes a frame body: every byte is XORed with the key, and the result is raw deflate data
 * (no zlib wrapper), which is inflated. The reverse of deflating raw and writing through
 * XorOutputStream with the same key.
 */
public class XorInflaterStream extends InflaterInputStream {

    public XorInflaterStream(InputStream in, byte key) {
        // Inflater(true) expects raw deflate with no zlib header or trailer, and the XOR layer
        // sits below it, so bytes are unmasked before they are inflated.
        super(new XorInputStream(in, key), new Inflater(true));
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // InflaterInputStream only ends the inflater it creates itself, so this one is ended
            // here. Putting it in finally frees its native memory even if closing the source
            // throws.
            inf.end();
        }
    }

    public static class XorInputStream extends FilterInputStream {
        public final byte key;

        public XorInputStream(InputStream in, byte key) {
            super(in);
            this.key = key;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // For example, a byte of 0x41 with key 0x0F gives 0x4E. The mask keeps every result in
            // 0 to 255, so it can't be confused with the -1 end marker.
            return b == -1 ? -1 : (b ^ key) & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // At end of stream n is -1, so the loop doesn't run and -1 is passed on unchanged.
            int n = super.read(b, off, len);
            for (int i = 0; i < n; i++) {
                b[off + i] ^= key;
            }
            return n;
        }
    }
}
