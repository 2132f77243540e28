package app.experiment;

/**
 * Every subclass passes null to SqlStore.
 */
public abstract class BaseExperimentHandler extends SqlStore {
    protected BaseExperimentHandler() {
        super(null);
    }
}
