package device.params;

/**
 * Activation server endpoints: none of its own; a host app subclasses this to name them (the
 * report URL carries the activation report). ActivationSdk.init takes it.
 */
public abstract class ActivationParams extends BaseParamBuilder {

    @Override
    public String getConfigUrl() {
        return null;
    }

    @Override
    public String getUploadUrl() {
        return null;
    }

    @Override
    public String getReportUrl() {
        return null;
    }
}
