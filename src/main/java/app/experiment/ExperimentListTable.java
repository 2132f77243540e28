package app.experiment;

import java.nio.ByteBuffer;

public final class ExperimentListTable extends v8.b_2 {

  public final ExperimentListTable init(int offset, ByteBuffer buffer) {
    a = offset;
    b = buffer;
    return this;
  }

  public final int getTimestamp() {
    int offset = b(8);
    return offset != 0 ? b.getInt(offset + a) : 0;
  }

  public final int getIntAt(int index) {
    int offset = b(6);
    return offset != 0 ? b.getInt(d(offset) + index * 4) : 0;
  }

  public final int getLength() {
    int offset = b(6);
    return offset != 0 ? e(offset) : 0;
  }

  public final short getFlags() {
    int offset = b(10);
    return offset != 0 ? b.getShort(offset + a) : (short) 0;
  }

  public final String getTitle() {
    int offset = b(4);
    return offset != 0 ? c(offset + a) : null;
  }

  public final long getDuration() {
    int offset = b(14);
    return offset != 0 ? b.getLong(offset + a) : 0L;
  }

  public final int getCount() {
    int offset = b(12);
    return offset != 0 ? e(offset) : 0;
  }

  public final RecordTable getItem(int index) {
    RecordTable obj = new RecordTable();
    int offset = b(12);
    return offset != 0 ? obj.init(a(d(offset) + index * 4), b) : null;
  }
}
