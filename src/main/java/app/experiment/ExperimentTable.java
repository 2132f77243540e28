package app.experiment;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ExperimentTable extends Table {
    /**
     * Reads little-endian. The root table position is the int offset stored at the buffer's
     * current position.
     */
    public static ExperimentTable wrap(ByteBuffer buf) {
        ExperimentTable table = new ExperimentTable();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        table.__reset(buf.position() + buf.getInt(buf.position()), buf);
        return table;
    }

    public final short getInterval() {
        // Each getter returns 0 or null when its field is absent, shown by a zero offset.
        int pos = __offset(8);
        return pos != 0 ? bb.getShort(pos + bb_pos) : 0;
    }

    /**
     * Shares slot 12 with getVariant, so this is the variant count.
     */
    public final int getLength() {
        int pos = __offset(12);
        return pos != 0 ? __vector_len(pos) : 0;
    }

    public final ExperimentRecordTable getItem(int idx) {
        ExperimentRecordTable rec = new ExperimentRecordTable();
        int pos = __offset(10);
        // Vector entries are 4-byte offsets. For example, index 3 starts 12 bytes past the vector
        // start.
        return pos != 0 ? rec.init(__indirect(idx * 4 + __vector(pos)), bb) : null;
    }

    public final long getTimestamp() {
        int pos = __offset(16);
        return pos != 0 ? bb.getLong(pos + bb_pos) : 0L;
    }

    public final int getVersion() {
        int pos = __offset(14);
        return pos != 0 ? bb.getInt(bb_pos + pos) : 0;
    }

    /**
     * Shares slot 10 with getItem, so this is the item count.
     */
    public final int getCount() {
        int pos = __offset(10);
        int result = 0;
        if (pos != 0) {
            result = __vector_len(pos);
        }
        return result;
    }

    public final EntryTable getVariant(int idx) {
        EntryTable entry = new EntryTable();
        int pos = __offset(12);
        return pos != 0 ? entry.init(__indirect(idx * 4 + __vector(pos)), bb) : null;
    }

    public final short getStatus() {
        int pos = __offset(6);
        return pos != 0 ? bb.getShort(pos + bb_pos) : 0;
    }

    /**
     * Reads the string in slot 4 and discards it.
     */
    public final void clearSlot() {
        int pos = __offset(4);
        if (pos != 0) {
            __string(pos + bb_pos);
        }
    }
}
