package builder;

import v8.FlatBufferTable;
import v8.a_2;

public abstract class TableWriter extends FlatBufferTable {

  public static void putSlot1(a_2 builder, int recent) { builder.n(1, recent, 0); }
  public static void putSlot3(a_2 builder, int manager) { builder.n(3, manager, 0); }
  public static void putSlot2(a_2 builder, int engine) { builder.n(2, engine, 0); }
  public static void putSlot0(a_2 builder, int cloud) { builder.n(0, cloud, 0); }
  /**
   * Slots are written from 3 down to 0 after builder.L(4), and the result of endRecord is
   * returned. Every put passes 0 as the last argument.
   */
  public static int writeRecord(a_2 builder, int cloud, int recent, int engine, int manager) {
    builder.L(4);
    putSlot3(builder, manager);
    putSlot2(builder, engine);
    putSlot1(builder, recent);
    putSlot0(builder, cloud);
    return endRecord(builder);
  }
  public static int endRecord(a_2 builder) { return builder.t(); }
}
