/*
 * Builds the Header table that Envelope refers to; the key and iv strings must exist on the
 * builder first, and the two single bytes are added last after the ints and offsets.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Header { version:byte; cipher:byte; key:string; keyType:int; iv:string }.
 */
public final class Header {

    public static int createHeader(FlatBufferBuilder builder, byte version, byte cipher, int keyOffset,
                                   int keyType, int ivOffset) {
        builder.startTable(5);
        builder.addOffset(4, ivOffset, 0);
        builder.addInt(3, keyType, 0);
        builder.addOffset(2, keyOffset, 0);
        builder.addByte(1, cipher, 0);
        builder.addByte(0, version, 0);
        return builder.endTable();
    }
}
