/*
 * FlatBuffers accessor for a list table holding a title, an int vector, a timestamp, flags, a
 * vector of RecordTable items and a duration, each read through its vtable slot. Fields absent
 * from the buffer yield 0 or null.
 */
package app.experiment;

import java.nio.ByteBuffer;

import com.google.flatbuffers.Table;

public final class ExperimentListTable extends Table {

  public final ExperimentListTable init(int offset, ByteBuffer buffer) {
    __reset(offset, buffer);
    return this;
  }

  public final int getTimestamp() {
    int offset = __offset(8);
    return offset != 0 ? bb.getInt(offset + bb_pos) : 0;
  }

  public final int getIntAt(int index) {
    int offset = __offset(6);
    // Element index sits index*4 bytes past the vector start, so callers must keep index below
    // getLength.
    return offset != 0 ? bb.getInt(__vector(offset) + index * 4) : 0;
  }

  public final int getLength() {
    int offset = __offset(6);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public final short getFlags() {
    int offset = __offset(10);
    return offset != 0 ? bb.getShort(offset + bb_pos) : (short) 0;
  }

  public final String getTitle() {
    int offset = __offset(4);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final long getDuration() {
    int offset = __offset(14);
    return offset != 0 ? bb.getLong(offset + bb_pos) : 0L;
  }

  public final int getCount() {
    int offset = __offset(12);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public final RecordTable getItem(int index) {
    // Each vector entry is an offset that __indirect follows to the item table; index must stay
    // below getCount.
    RecordTable obj = new RecordTable();
    int offset = __offset(12);
    return offset != 0 ? obj.init(__indirect(__vector(offset) + index * 4), bb) : null;
  }
}
