/*
 * Abstract FlatBuffers table base that carries a shared zero default constant.
 */
package app.experiment;

public abstract class ConfigTableBase extends com.google.flatbuffers.Table {
  public static final int DEFAULT_VALUE = 0;
}
