package app.experiment;

import flatbuffers.FlatBufferTable;

public abstract class ProtocolBase extends FlatBufferTable {
    public static final int DEFAULT_VALUE;
    static {
        // Assigned in a static block, so this is not a compile-time constant and is not inlined
        // into other classes.
        DEFAULT_VALUE = 0;
    }
}
