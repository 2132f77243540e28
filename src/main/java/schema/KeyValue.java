/*
 * Builds one key and value pair from two strings created beforehand; the results are gathered with
 * ActivateBody.createThirdIdsVector.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table KeyValue { key:string; value:string } (the third-party ids of ActivateBody).
 */
public final class KeyValue {

    public static int create(FlatBufferBuilder builder, int keyOffset, int valueOffset) {
        builder.startTable(2);
        builder.addOffset(1, valueOffset, 0);
        builder.addOffset(0, keyOffset, 0);
        return builder.endTable();
    }
}
