package app.experiment;

import buffers.BufferTable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ExperimentTable extends BufferTable {
    /**
     * Reads little-endian. The root table position is the int offset stored at the buffer's
     * current position.
     */
    public static ExperimentTable wrap(ByteBuffer buf) {
        ExperimentTable table = new ExperimentTable();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        table.position = buf.position() + buf.getInt(buf.position());
        table.buffer = buf;
        return table;
    }

    public final short getKind() {
        // Each getter returns 0 or null when its field is absent, shown by a zero offset.
        int pos = fieldOffset(8);
        return pos != 0 ? this.buffer.getShort(pos + this.position) : 0;
    }

    /**
     * Shares slot 12 with getVariant, so this is the variant count.
     */
    public final int getLength() {
        int pos = fieldOffset(12);
        return pos != 0 ? vectorLength(pos) : 0;
    }

    public final ExperimentRecordTable getItem(int idx) {
        ExperimentRecordTable rec = new ExperimentRecordTable();
        int pos = fieldOffset(10);
        // Vector entries are 4-byte offsets. For example, index 3 starts 12 bytes past the vector
        // start.
        return pos != 0 ? rec.init(indirect(idx * 4 + vectorStart(pos)), buffer) : null;
    }

    public final long getTimestamp() {
        int pos = fieldOffset(16);
        return pos != 0 ? this.buffer.getLong(pos + this.position) : 0L;
    }

    public final int getVersion() {
        int pos = fieldOffset(14);
        return pos != 0 ? this.buffer.getInt(position + pos) : 0;
    }

    /**
     * Shares slot 10 with getItem, so this is the item count.
     */
    public final int getCount() {
        int pos = fieldOffset(10);
        int result = 0;
        if (pos != 0) {
            result = vectorLength(pos);
        }
        return result;
    }

    public final EntryTable getVariant(int idx) {
        EntryTable entry = new EntryTable();
        int pos = fieldOffset(12);
        return pos != 0 ? entry.init(indirect(idx * 4 + vectorStart(pos)), buffer) : null;
    }

    public final short getFlags() {
        int pos = fieldOffset(6);
        return pos != 0 ? buffer.getShort(pos + position) : 0;
    }

    /**
     * Reads the string in slot 4 and discards it.
     */
    public final void clearSlot() {
        int pos = fieldOffset(4);
        if (pos != 0) {
            readString(pos + position);
        }
    }
}
