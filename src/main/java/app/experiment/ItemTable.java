/*
 * FlatBuffers table view with two optional string fields, name in vtable slot 4 and value in slot
 * 6; init moves this view onto a position in a buffer, so one instance can be reused.
 */
package app.experiment;

import java.nio.ByteBuffer;

import com.google.flatbuffers.Table;

public final class ItemTable extends Table {
    public static final int DEFAULT_POS = 0;

    public ItemTable init(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public String getName() {
        int o = __offset(4);
        // A zero offset means the field is absent from the buffer, so null is returned.
        return o != 0 ? __string(this.bb_pos + o) : null;
    }

    public String getValue() {
        int o = __offset(6);
        return o != 0 ? __string(this.bb_pos + o) : null;
    }
}
