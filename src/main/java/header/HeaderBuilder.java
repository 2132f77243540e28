/*
 * Builds a byte header by appending fields to an in-memory stream. Each call returns the builder,
 * so calls chain, and toByteArray gives everything written so far.
 */
package header;

import java.io.ByteArrayOutputStream;

/**
 * The header a BodyRequest writes in front of its frame (app.payload.PayloadWriter is the same
 * thing). Ints are big-endian.
 */
public class HeaderBuilder {
    public final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public HeaderBuilder writeInt(int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits of each call, so 0x01020304 comes
        // out as 01 02 03 04, most significant byte first.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
        return this;
    }

    /** The header flags, written as one int. */
    public HeaderBuilder setFlags(int flags) {
        return writeInt(flags);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
