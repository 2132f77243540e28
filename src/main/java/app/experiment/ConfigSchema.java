package app.experiment;

import buffers.BufferTable;

/**
 * Declares only a schema version constant, currently 0.
 */
public abstract class ConfigSchema extends BufferTable {
    public final static int SCHEMA_VERSION = 0;
}
