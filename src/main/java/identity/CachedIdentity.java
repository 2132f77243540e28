/*
 * Reads a FlatBuffers table from a ByteBuffer. parse finds the root, and the getters read optional
 * string fields through the table's vtable.
 */
package identity;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Table CachedIdentity { id:string; data:string } (the identity blob CachedInfo loads).
 */
public final class CachedIdentity extends Table {

    /** The root table of the buffer, or null when the buffer is too short to hold one. */
    public static CachedIdentity parse(ByteBuffer buffer) {
        // Fewer than 4 remaining bytes cannot hold the root offset, so null comes back instead of
        // an exception.
        if (buffer == null || buffer.remaining() < 4) {
            return null;
        }
        // FlatBuffers data is little-endian; this changes the caller's buffer order too, and it
        // stays changed after the call.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        CachedIdentity identity = new CachedIdentity();
        // The root table sits at the stored uoffset counted from the current position, not from
        // index 0, so buffers with a leading prefix still work.
        identity.__reset(buffer.getInt(buffer.position()) + buffer.position(), buffer);
        return identity;
    }

    public String getId() {
        // Vtable slot 4 is the first field (id) and slot 6 the second (data); an offset of 0 means
        // the field was not written, and null is returned.
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getData() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
