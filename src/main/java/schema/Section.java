/*
 * Builds a Section table; the permissions list must go through createVector, and it and every
 * string must be finished before createSection opens the table.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Section { path:string; name:string; version:string; id:int; orientation:int;
 * totalMemory:long; permissions:[string]; locale:string; timezone:string }.
 */
public final class Section {

    public static int createSection(FlatBufferBuilder builder, int pathOffset, int nameOffset, int versionOffset,
                                    int id, int orientation, long totalMemory, int permissionsOffset,
                                    int localeOffset, int timezoneOffset) {
        builder.startTable(9);
        // The long is added first for alignment, the rest follow from slot 8 down to 0, and slot
        // numbers alone decide the layout.
        builder.addLong(5, totalMemory, 0L);
        builder.addOffset(8, timezoneOffset, 0);
        builder.addOffset(7, localeOffset, 0);
        builder.addOffset(6, permissionsOffset, 0);
        builder.addInt(4, orientation, 0);
        builder.addInt(3, id, 0);
        builder.addOffset(2, versionOffset, 0);
        builder.addOffset(1, nameOffset, 0);
        builder.addOffset(0, pathOffset, 0);
        return builder.endTable();
    }

    /**
     * Packs back to front like the other vector helpers: for string offsets {p0, p1, p2} it adds
     * p2, p1, p0, so permissions[0] reads as p0.
     */
    public static int createVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addOffset(data[i]);
        }
        return builder.endVector();
    }
}
