/*
 * Reads the BFU sync reply from a FlatBuffers buffer: parse finds the root table, and the getters
 * expose its status, interval, count and time, plus vectors of file entries (KeyTable) and module
 * groups (ModuleTable).
 */
package app.experiment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** BFU reply root: message, status, interval, files, module groups, count, time. */
public final class RecordTableView extends ReplyTable {
    public final RecordTableView init(int position, ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    /**
     * Sets the little-endian order FlatBuffers uses and adds the root offset stored at the current
     * position, e.g. position 2 holding 40 gives a root at 42; the buffer's order is changed for
     * the caller too.
     */
    public static RecordTableView parse(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new RecordTableView().init(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public void clearValue() {
        str(4);
    }

    public short getStatus() {
        int o = __offset(6);
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public short getInterval() {
        int o = __offset(8);
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public int getFileCount() {
        return len(10);
    }

    /**
     * Each call allocates a new view; returns null when the file vector is absent.
     */
    public KeyTable getEntry(int i) {
        return __offset(10) != 0 ? new KeyTable().init(elem(10, i), bb) : null;
    }

    public int getModuleTypeCount() {
        return len(12);
    }

    public ModuleTable getAttribute(int i) {
        return __offset(12) != 0 ? new ModuleTable().init(elem(12, i), bb) : null;
    }

    public int getCount() {
        int o = __offset(14);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public long getTimestamp() {
        int o = __offset(16);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }
}
