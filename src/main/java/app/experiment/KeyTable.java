/*
 * Reads one file entry of a FlatBuffers reply: three strings and three scalars, each found through
 * its vtable slot.
 */
package app.experiment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One BFU file: name, url, md5, flags, version, publish time. */
public final class KeyTable extends ReplyTable {
    /**
     * Points this view at the table starting at position in buffer; the same instance can be
     * reused for another entry.
     */
    public final KeyTable init(int position, ByteBuffer buffer) {
        __reset(position, buffer);
        return this;
    }

    public String getName() {
        return str(4);
    }

    public String getUrl() {
        return str(6);
    }

    public String getMd5() {
        return str(8);
    }

    /**
     * Scalars missing from the vtable read as 0, as missing strings read as null.
     */
    public int getFlags() {
        int o = __offset(10);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getVersion() {
        int o = __offset(12);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public long getPublishTime() {
        int o = __offset(14);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }
}
