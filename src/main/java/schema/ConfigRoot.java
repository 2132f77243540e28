/*
 * Entry point for decoding the activation reply: parse makes the buffer little-endian and follows
 * the root offset at its current position, and getPayload then opens the nested ConfigPayload
 * table.
 */
package schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Root table of the activation reply: { payload:ConfigPayload }.
 */
public final class ConfigRoot extends Table {

    /** The root table of the buffer, or null when the buffer is too short to hold one. */
    public static ConfigRoot parse(ByteBuffer buffer) {
        if (buffer == null || buffer.remaining() < 4) {
            return null;
        }
        // This changes the caller's buffer itself; every FlatBuffers read depends on little-endian
        // order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ConfigRoot root = new ConfigRoot();
        root.__reset(buffer.getInt(buffer.position()) + buffer.position(), buffer);
        return root;
    }

    public ConfigPayload getPayload() {
        int o = __offset(4);
        return o != 0 ? new ConfigPayload().__assign(__indirect(o + bb_pos), bb) : null;
    }
}
