/*
 * Abstract FlatBuffers Table base holding a shared constant of zero.
 */
package app.experiment;

import com.google.flatbuffers.Table;

public abstract class ProtocolBase extends Table {
    public static final int DEFAULT_VALUE;
    static {
        DEFAULT_VALUE = 0;
    }
}
