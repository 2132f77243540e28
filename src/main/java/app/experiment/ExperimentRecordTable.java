package app.experiment;

import java.nio.ByteBuffer;

public final class ExperimentRecordTable extends v8.b_2 {

  public final ExperimentRecordTable init(int offset, ByteBuffer buffer) {
    a = offset;
    b = buffer;
    return this;
  }

  public final String getKeyName() {
    int offset = b(26);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getValueName() {
    int offset = b(38);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getGroupName() {
    int offset = b(36);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getSourceName() {
    int offset = b(24);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getLabel() {
    int offset = b(12);
    return offset != 0 ? c(offset + a) : null;
  }

  public final int getWeight() {
    int offset = b(14);
    return offset != 0 ? b.getInt(offset + a) : 0;
  }

  public final String getTag() {
    int offset = b(10);
    return offset != 0 ? c(offset + a) : null;
  }

  public final int getVersion() {
    int offset = b(40);
    return offset != 0 ? b.getInt(offset + a) : 0;
  }

  public final String getStartTime() {
    int offset = b(22);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getEndTime() {
    int offset = b(16);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getUrl() {
    int offset = b(30);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getPath() {
    int offset = b(34);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getHash() {
    int offset = b(32);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getId() {
    int offset = b(4);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getDescription() {
    int offset = b(28);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getExtra() {
    int offset = b(20);
    return offset != 0 ? c(offset + a) : null;
  }

  public final String getOwner() {
    int offset = b(18);
    return offset != 0 ? c(offset + a) : null;
  }

  public final int getPriority() {
    int offset = b(6);
    return offset != 0 ? b.getInt(offset + a) : 0;
  }

  public final String getType() {
    int offset = b(8);
    return offset != 0 ? c(offset + a) : null;
  }
}
