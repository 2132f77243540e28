/*
 * Reads one module group of a BFU reply: a name and module string, a version code, a vector of
 * FieldTable entries and a publish time.
 */
package app.experiment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One BFU module group: name, module ids, version code, fields, publish time. */
public final class ModuleTable extends ReplyTable {
    public final ModuleTable init(int position, ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    public String getName() {
        return str(4);
    }

    public String getModules() {
        return str(6);
    }

    public int getVersionCode() {
        int o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getCount() {
        return len(10);
    }

    /**
     * Builds a new FieldTable view on each call and returns null when the vector is absent, in
     * which case getCount is 0; i must be below getCount.
     */
    public FieldTable getModuleAt(int i) {
        return __offset(10) != 0 ? new FieldTable().init(elem(10, i), bb) : null;
    }

    public long getPublishTime() {
        int o = __offset(12);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }
}
