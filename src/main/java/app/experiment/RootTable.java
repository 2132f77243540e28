/*
 * Reads the AU sync reply from a FlatBuffers buffer: fromBuffer locates the root table, and the
 * getters read two shorts, a version, a timestamp and a trailing string, plus vectors of
 * ExperimentListTable and BufferTableView entries.
 */
package app.experiment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** AU reply root: message, status, interval, modules, experiments, count, time, token. */
public final class RootTable extends ReplyTable {
    public final RootTable init(int position, ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    /**
     * Same root lookup as RecordTableView.parse: the int at the current position is added to it,
     * and the buffer is switched to little-endian.
     */
    public static RootTable fromBuffer(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new RootTable().init(bb.getInt(bb.position()) + bb.position(), bb);
    }

    public void finish() {
        str(4);
    }

    public short getMajor() {
        int o = __offset(6);
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public short getMinor() {
        int o = __offset(8);
        return o != 0 ? bb.getShort(o + bb_pos) : 0;
    }

    public int getNumber() {
        return len(10);
    }

    /**
     * Returns null when vector 10 is absent; getNumber is then 0.
     */
    public ExperimentListTable getPreference(int i) {
        return __offset(10) != 0 ? new ExperimentListTable().init(elem(10, i), bb) : null;
    }

    public int getLength() {
        return len(12);
    }

    /**
     * Returns null when vector 12 is absent; getLength is then 0.
     */
    public BufferTableView getRecord(int i) {
        return __offset(12) != 0 ? new BufferTableView().init(elem(12, i), bb) : null;
    }

    public int getVersion() {
        int o = __offset(14);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public long getTimestamp() {
        int o = __offset(16);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public String getDescription() {
        return str(18);
    }
}
