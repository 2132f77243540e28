/*
 * Builds the Envelope root of an upload: createVector packs Item table offsets back to front so
 * items[0] reads first, then createEnvelope joins that vector with a Header built earlier.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Envelope { header:Header; items:[Item] }.
 */
public final class Envelope {

    public static int createEnvelope(FlatBufferBuilder builder, int headerOffset, int itemsOffset) {
        builder.startTable(2);
        builder.addOffset(1, itemsOffset, 0);
        builder.addOffset(0, headerOffset, 0);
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
