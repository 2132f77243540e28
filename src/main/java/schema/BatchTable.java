/*
 * Builds a Batch table whose only slot references a vector of Event table offsets. Each event is
 * built first with EventEntry on the same builder, then createVector packs them, then createBatch
 * wraps the vector.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Batch { events:[Event] }.
 */
public final class BatchTable {

    public static int createBatch(FlatBufferBuilder builder, int eventsOffset) {
        builder.startTable(1);
        builder.addOffset(0, eventsOffset, 0);
        return builder.endTable();
    }

    public static int createVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addOffset(data[i]);
        }
        return builder.endVector();
    }
}
