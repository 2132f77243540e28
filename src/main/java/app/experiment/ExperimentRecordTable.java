/*
 * Read-only FlatBuffers accessor over an experiment record table; nineteen getters cover vtable
 * offsets 4 through 40 with none skipped. A field absent from the buffer yields null for strings
 * and 0 for ints, and init must bind a position and buffer before any getter is used.
 */
package app.experiment;

import java.nio.ByteBuffer;

import com.google.flatbuffers.Table;

public final class ExperimentRecordTable extends Table {

  /**
   * Returns this so one instance can be rebound to another record without allocation.
   */
  public final ExperimentRecordTable init(int offset, ByteBuffer buffer) {
    __reset(offset, buffer);
    return this;
  }

  public final String getKeyName() {
    // Vtable offset is 4 plus 2 times the field index, so 26 is field 11; the getters here are not
    // in field order.
    int offset = __offset(26);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getValueName() {
    int offset = __offset(38);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getGroupName() {
    int offset = __offset(36);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getSourceName() {
    int offset = __offset(24);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getLabel() {
    int offset = __offset(12);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final int getWeight() {
    // Ints are read in place at the field's position; offset 14 is field 5.
    int offset = __offset(14);
    return offset != 0 ? bb.getInt(offset + bb_pos) : 0;
  }

  public final String getTag() {
    int offset = __offset(10);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final int getVersion() {
    // Offset 40 is field 18, the last slot this class reads.
    int offset = __offset(40);
    return offset != 0 ? bb.getInt(offset + bb_pos) : 0;
  }

  public final String getStartTime() {
    // Times come back as raw strings; nothing here parses them.
    int offset = __offset(22);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getEndTime() {
    int offset = __offset(16);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getUrl() {
    int offset = __offset(30);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getPath() {
    int offset = __offset(34);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getHash() {
    int offset = __offset(32);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getId() {
    // Offset 4 is field 0, the first slot.
    int offset = __offset(4);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getDescription() {
    int offset = __offset(28);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getExtra() {
    int offset = __offset(20);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final String getOwner() {
    int offset = __offset(18);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }

  public final int getPriority() {
    int offset = __offset(6);
    return offset != 0 ? bb.getInt(offset + bb_pos) : 0;
  }

  public final String getType() {
    int offset = __offset(8);
    return offset != 0 ? __string(offset + bb_pos) : null;
  }
}
