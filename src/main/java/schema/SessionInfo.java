/*
 * Builds one SessionInfo FlatBuffers table from string offsets the caller already created and from
 * plain values, and returns the table's offset for the caller to finish or nest. Because a table
 * can't be open while strings are written, every string must be created in the same builder before
 * this call.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table SessionInfo { deviceId:string; rooted:bool; platformType:int; abi:int; manufacturer:string;
 * model:string; language:string; time:long; density:int; width:int; height:int; release:string;
 * charging:bool; locked:bool; reserved1:long; reserved2:long; reserved3:int }.
 */
public final class SessionInfo {

    public static int createSessionInfo(FlatBufferBuilder builder, int deviceIdOffset, boolean rooted,
                                        int platformType, int abi, int manufacturerOffset, int modelOffset,
                                        int languageOffset, long time, int density, int width, int height,
                                        int releaseOffset, boolean charging, boolean locked, long reserved1,
                                        long reserved2, int reserved3) {
        // There are seventeen slots for field ids 0 to 16. Fields are added largest first (longs,
        // then ints and offsets, then booleans) so the builder needs the least alignment padding.
        // A value equal to its default (0, 0L or false) is left out of the table, and a reader
        // gets the default back for it.
        builder.startTable(17);
        builder.addLong(15, reserved2, 0L);
        builder.addLong(14, reserved1, 0L);
        builder.addLong(7, time, 0L);
        builder.addInt(16, reserved3, 0);
        builder.addOffset(11, releaseOffset, 0);
        builder.addInt(10, height, 0);
        builder.addInt(9, width, 0);
        builder.addInt(8, density, 0);
        builder.addOffset(6, languageOffset, 0);
        builder.addOffset(5, modelOffset, 0);
        builder.addOffset(4, manufacturerOffset, 0);
        builder.addInt(3, abi, 0);
        builder.addInt(2, platformType, 0);
        builder.addOffset(0, deviceIdOffset, 0);
        builder.addBoolean(13, locked, false);
        builder.addBoolean(12, charging, false);
        builder.addBoolean(1, rooted, false);
        return builder.endTable();
    }
}
