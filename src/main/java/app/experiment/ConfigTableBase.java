package app.experiment;

public abstract class ConfigTableBase extends v8.b_2 {
  public static final int DEFAULT_VALUE = 0;
}
