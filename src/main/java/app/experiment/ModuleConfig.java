/*
 * Builds a config entry from a FieldTable, giving the fixed name module_m_b_a, a key of the table
 * text plus that suffix, the count as decimal text and version 0, or from a RecordTable, copying
 * key, value and flag under a supplied name.
 */
package app.experiment;

/**
 * POJO representing a module config entry.
 */
public final class ModuleConfig {
  public String moduleName = "";
  public String moduleKey = "";
  public String moduleValue = "";
  public final int moduleVersion;
  public final long timestamp;

  public ModuleConfig(FieldTable table, long ts) {
    String text = table.getText();
    // E.g. text abc gives key abcmodule_m_b_a, and a count of 3 gives value "3".
    this.moduleKey = text + "module_m_b_a";
    this.moduleValue = String.valueOf(table.getCount());
    this.moduleVersion = 0;
    this.timestamp = ts;
    this.moduleName = "module_m_b_a";
  }

  public ModuleConfig(RecordTable record, String name, long ts) {
    this.moduleKey = record.getKey();
    this.moduleValue = record.getValue();
    this.moduleVersion = record.getFlag();
    this.timestamp = ts;
    this.moduleName = name;
  }

  @Override
  public final String toString() {
    return super.toString();
  }
}
