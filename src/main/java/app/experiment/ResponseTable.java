/*
 * FlatBuffers root view over a response. wrap locates the root table, and the fields sit in vtable
 * slots: a string at 4, a short code at 6, an ItemTable vector at 8 and an int at 10.
 */
package app.experiment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.Table;

public final class ResponseTable extends Table {
    public static ResponseTable wrap(ByteBuffer bb) {
        ResponseTable result = new ResponseTable();
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The byte order is set before reading, because FlatBuffers is little-endian. The first
        // int is the root offset from the current position: position 0 holding 16 places the table
        // at 16.
        result.__reset(bb.position() + bb.getInt(bb.position()), bb);
        return result;
    }

    public ItemTable getItem(int i) {
        ItemTable obj = new ItemTable();
        int o = __offset(8);
        if (o != 0) {
            // Each vector element is a 4-byte offset, hence i * 4; i is not checked against
            // getCount, and each call makes a new ItemTable.
            return obj.init(__indirect((i * 4) + __vector(o)), this.bb);
        }
        return null;
    }

    public short getCode() {
        int o = __offset(6);
        // The code is 0 when the field is absent.
        return (short) (o != 0 ? this.bb.getShort(this.bb_pos + o) : 0);
    }

    public void readValue() {
        int o = __offset(10);
        if (o != 0) {
            // The int is read and discarded; nothing is returned.
            this.bb.getInt(this.bb_pos + o);
        }
    }

    public int getCount() {
        int o = __offset(8);
        return o != 0 ? __vector_len(o) : 0;
    }

    public void skipBody() {
        int o = __offset(4);
        if (o != 0) {
            // The string is decoded and discarded; nothing is returned.
            __string(this.bb_pos + o);
        }
    }
}
