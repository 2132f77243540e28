/*
 * Adds three helpers to the FlatBuffers Table for reading fields by vtable slot.
 */
package app.experiment;

import com.google.flatbuffers.Table;

/** Field readers shared by the sync replies' FlatBuffers tables. */
abstract class ReplyTable extends Table {
    final String str(int vt) {
        int o = __offset(vt);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    final int len(int vt) {
        int o = __offset(vt);
        return o != 0 ? __vector_len(o) : 0;
    }

    /**
     * Callers check that the field exists first; each vector slot is a 4-byte offset followed
     * through __indirect, e.g. index 2 reads at the vector start plus 8.
     */
    final int elem(int vt, int index) {
        return __indirect(__vector(__offset(vt)) + index * 4);
    }
}
