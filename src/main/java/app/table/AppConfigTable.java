/*
 * FlatBuffers table with four slots. The builder helpers write a byte flag, an int count, a long
 * timestamp and an offset to slots 0 to 3, and the getters read them back through the vtable. Slot
 * n sits at vtable offset 4 + 2n, so getFlag reads slot 0 at 4, getTimestamp reads slot 2 at 8,
 * and getName reads the string at slot 3 at 10. Build with startTable, the add calls and endTable,
 * creating the string before startTable.
 */
package app.table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public final class AppConfigTable extends Table {

    public static AppConfigTable getRootAs(ByteBuffer buffer) {
        return initWithBuffer(buffer, new AppConfigTable());
    }

    public static AppConfigTable initWithBuffer(ByteBuffer buffer, AppConfigTable table) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Sets the caller's buffer to little-endian and follows the root offset stored at its
        // position: position 0 holding 12 puts the table at byte 12.
        return table.initFields(buffer.getInt(buffer.position()) + buffer.position(), buffer);
    }

    public static void startTable(FlatBufferBuilder builder) {
        builder.startTable(4);
    }

    public static void addFlag(FlatBufferBuilder builder, byte flag) {
        builder.addByte(0, flag, 0);
    }

    public static void addCount(FlatBufferBuilder builder, int count) {
        builder.addInt(1, count, 0);
    }

    public static void addTimestamp(FlatBufferBuilder builder, long timestamp) {
        builder.addLong(2, timestamp, 0L);
    }

    public static int endTable(FlatBufferBuilder builder) {
        return builder.endTable();
    }

    public static void addOffset(FlatBufferBuilder builder, int offset) {
        builder.addOffset(3, offset, 0);
    }

    public AppConfigTable initFields(int position, ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    /**
     * An absent field reads as 0, the default value the builder leaves out.
     */
    public byte getFlag() {
        int o = __offset(4);
        return o != 0 ? this.bb.get(o + this.bb_pos) : (byte) 0;
    }

    public long getTimestamp() {
        int o = __offset(8);
        return o != 0 ? this.bb.getLong(this.bb_pos + o) : 0L;
    }

    public String getName() {
        int o = __offset(10);
        return o != 0 ? __string(this.bb_pos + o) : null;
    }
}
