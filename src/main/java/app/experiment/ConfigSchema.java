package app.experiment;

import com.google.flatbuffers.Table;

/**
 * Declares only a schema version constant, currently 0.
 */
public abstract class ConfigSchema extends Table {
    public final static int SCHEMA_VERSION = 0;
}
