package builder;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

public abstract class TableWriter extends Table {

  public static void putSlot1(FlatBufferBuilder builder, int recent) { builder.addOffset(1, recent, 0); }
  public static void putSlot3(FlatBufferBuilder builder, int manager) { builder.addOffset(3, manager, 0); }
  public static void putSlot2(FlatBufferBuilder builder, int engine) { builder.addOffset(2, engine, 0); }
  public static void putSlot0(FlatBufferBuilder builder, int cloud) { builder.addOffset(0, cloud, 0); }
  /**
   * Slots are written from 3 down to 0 after builder.startTable(4), and the result of endRecord is
   * returned. Every put passes 0 as the last argument.
   */
  public static int writeRecord(FlatBufferBuilder builder, int cloud, int recent, int engine, int manager) {
    builder.startTable(4);
    putSlot3(builder, manager);
    putSlot2(builder, engine);
    putSlot1(builder, recent);
    putSlot0(builder, cloud);
    return endRecord(builder);
  }
  public static int endRecord(FlatBufferBuilder builder) { return builder.endTable(); }
}
