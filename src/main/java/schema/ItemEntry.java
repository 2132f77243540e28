/*
 * Builds one Item table naming a chunk with its position, length and encrypted flag; the name
 * string must be created first, and dataOffset is stored as a plain int, not as a builder offset.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Item { name:string; offset:int; length:int; encrypted:bool }: one chunk of the upload tail.
 */
public final class ItemEntry {

    public static int createItem(FlatBufferBuilder builder, int nameOffset, int dataOffset, int length,
                                 boolean encrypted) {
        builder.startTable(4);
        builder.addInt(2, length, 0);
        builder.addInt(1, dataOffset, 0);
        builder.addOffset(0, nameOffset, 0);
        builder.addBoolean(3, encrypted, false);
        return builder.endTable();
    }
}
