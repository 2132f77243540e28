/*
 * Writes one Event table for a Batch; all string offsets must be built on the same builder before
 * createEvent, and zero values or offsets are omitted.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Event { id:string; value:string; time:long; network:byte; flags:int; tag:string;
 * versionCode:int; versionName:string; channel:string; method:string; format:string }.
 */
public final class EventEntry {

    public static int createEvent(FlatBufferBuilder builder, int idOffset, int valueOffset, long time,
                                  byte networkType, int flags, int tagOffset, int versionCode,
                                  int versionNameOffset, int channelOffset, int methodOffset,
                                  int formatOffset) {
        builder.startTable(11);
        // The 8-byte long goes first and the single byte last, reducing alignment padding; slot
        // numbers fix the layout whatever the call order.
        builder.addLong(2, time, 0L);
        builder.addOffset(10, formatOffset, 0);
        builder.addOffset(9, methodOffset, 0);
        builder.addOffset(8, channelOffset, 0);
        builder.addOffset(7, versionNameOffset, 0);
        builder.addInt(6, versionCode, 0);
        builder.addOffset(5, tagOffset, 0);
        builder.addInt(4, flags, 0);
        builder.addOffset(1, valueOffset, 0);
        builder.addOffset(0, idOffset, 0);
        builder.addByte(3, networkType, 0);
        return builder.endTable();
    }
}
