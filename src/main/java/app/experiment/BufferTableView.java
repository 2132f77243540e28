/*
 * FlatBuffers accessor over one experiment entry of a reply buffer. init points it at a table
 * position, and each getter reads one vtable slot, falling back to null, 0 or 0L when that slot is
 * absent.
 */
package app.experiment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One experiment of the AU reply: flow, layer, variant ids, keys, expiry, type. */
public final class BufferTableView extends ReplyTable {
    public final BufferTableView init(int position, ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    public String getTitle() {
        return str(4);
    }

    public String getPath() {
        return str(6);
    }

    public String getLabel() {
        return str(8);
    }

    public int getSequence() {
        return len(10);
    }

    public String getNameAt(int j) {
        // Reads the j-th string of the vector at slot 10, the same slot getSequence measures;
        // entries are 4-byte offsets, hence j * 4.
        return __offset(10) != 0 ? __string(__vector(__offset(10)) + j * 4) : null;
    }

    public long getTimestamp() {
        int o = __offset(12);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public byte getFlags() {
        int o = __offset(14);
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }
}
