/*
 * FlatBuffers accessor for one file entry of an FU reply. Fixed fields are read from slots 4 to
 * 16, and slot 20 holds a vector of ItemTable entries when getCount is 1. Absent slots yield null
 * or 0.
 */
package app.experiment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One FU file: name, url, md5, signature, flags, version, publish time, inline properties. */
public final class EntryTable extends ReplyTable {
    public final EntryTable init(int position, ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    public String getTitle() {
        return str(4);
    }

    public String getUrl() {
        return str(6);
    }

    public String getMd5() {
        return str(8);
    }

    public String getSignature() {
        return str(10);
    }

    public int getFlags() {
        int o = __offset(12);
        // Slot 12 is read as a 4-byte int here, unlike the byte flags of BufferTableView.
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getFileVersion() {
        int o = __offset(14);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public long getPublishTime() {
        int o = __offset(16);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    /** 1 when the properties come inline. */
    public byte getCount() {
        int o = __offset(18);
        return o != 0 ? bb.get(o + bb_pos) : 0;
    }

    /** Number of inline property entries. */
    public int getVersion() {
        return len(20);
    }

    public ItemTable getEntry(int j) {
        // Each call allocates a new ItemTable positioned at element j of the slot-20 vector; the
        // result is null when the vector is absent.
        return __offset(20) != 0 ? new ItemTable().init(elem(20, j), bb) : null;
    }
}
