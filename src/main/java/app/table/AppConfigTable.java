package app.table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import buffers.TableBase;
import buffers.TableBuilder;

public final class AppConfigTable extends TableBase {

    public static AppConfigTable getRootAs(ByteBuffer buffer) {
        return initWithBuffer(buffer, new AppConfigTable());
    }

    public static AppConfigTable initWithBuffer(ByteBuffer buffer, AppConfigTable table) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The root offset is the little-endian int at the current position, counted from that
        // position.
        return table.initFields(buffer.getInt(buffer.position()) + buffer.position(), buffer);
    }

    public static void startTable(TableBuilder builder) {
        // Four field slots: flag, count, timestamp, offset.
        builder.startObject(4);
    }

    public static void addFlag(TableBuilder builder, byte b) {
        builder.addByte(0, b, 0);
    }

    public static void addCount(TableBuilder builder, int i) {
        builder.addInt(1, i, 0);
    }

    public static void addTimestamp(TableBuilder builder, long j) {
        builder.addLong(2, j, 0L);
    }

    public static int endTable(TableBuilder builder) {
        return builder.endObject();
    }

    public static void addOffset(TableBuilder builder, int i) {
        builder.addInt(3, i, 0);
    }

    public AppConfigTable initFields(int i, ByteBuffer buffer) {
        this.bufferPosition = i;
        this.buffer = buffer;
        return this;
    }

    public byte getFlag() {
        // The vtable offset is 4 + 2 × slot: 4 is slot 0 (flag), 8 is slot 2 (timestamp), and 10
        // is slot 3, written by addOffset.
        int o = offset(4);
        // Absent fields return the same defaults the add methods pass to the builder.
        return o != 0 ? this.buffer.get(o + this.bufferPosition) : (byte) 0;
    }

    public long getTimestamp() {
        int o = offset(8);
        return o != 0 ? this.buffer.getLong(this.bufferPosition + o) : 0L;
    }

    public String getName() {
        int o = offset(10);
        return o != 0 ? string(this.bufferPosition + o) : (String) null;
    }
}
