/*
 * Builds a Group table from scalars alone, so it can be made whenever no other table or vector is
 * open; fields equal to 0 or false are not written.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Group { type:int; enabled:bool; verbose:bool; reserved:int; count:int }.
 */
public final class Group {

    public static int createGroup(FlatBufferBuilder builder, int type, boolean enabled, boolean verbose,
                                  int reserved, int count) {
        builder.startTable(5);
        builder.addInt(4, count, 0);
        builder.addInt(3, reserved, 0);
        builder.addInt(0, type, 0);
        builder.addBoolean(2, verbose, false);
        builder.addBoolean(1, enabled, false);
        return builder.endTable();
    }
}
