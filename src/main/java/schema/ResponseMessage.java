/*
 * Reads the server's ResponseMessage: getRootAs makes the buffer little-endian and follows its
 * root offset, and getStatus returns 0 when the field is absent, the same value that means
 * accepted.
 */
package schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Table ResponseMessage { status:int } (0 accepted).
 */
public final class ResponseMessage extends Table {

    public static ResponseMessage getRootAs(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ResponseMessage message = new ResponseMessage();
        message.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return message;
    }

    public int getStatus() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }
}
