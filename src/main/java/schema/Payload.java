/*
 * Builds the Payload table from the offsets of three nested tables and the body string, all
 * finished on the builder before this call; a zero offset leaves that slot out.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table Payload { session:SessionInfo; section:Section; group:Group; body:string (AES, Base64) }.
 */
public final class Payload {

    public static int createPayload(FlatBufferBuilder builder, int sessionOffset, int sectionOffset,
                                    int groupOffset, int bodyOffset) {
        builder.startTable(4);
        builder.addOffset(3, bodyOffset, 0);
        builder.addOffset(2, groupOffset, 0);
        builder.addOffset(1, sectionOffset, 0);
        builder.addOffset(0, sessionOffset, 0);
        return builder.endTable();
    }
}
