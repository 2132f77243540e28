/*
 * Abstract FlatBuffers table base with a DEFAULT_POS of 0 and no fields of its own.
 */
package app.experiment;

import com.google.flatbuffers.Table;

public abstract class TableViewTwo extends Table {
    public static final int DEFAULT_POS = 0;
}
