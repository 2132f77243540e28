package device.params;

/**
 * Activation server endpoints. A host app subclasses this to point the reports elsewhere;
 * ActivationSdk.init takes it.
 */
public abstract class ActivationParams extends BaseParamBuilder {

    @Override
    public String getConfigUrl() {
        return "https://c.appvendor.example";
    }

    @Override
    public String getUploadUrl() {
        return "https://u.appvendor.example";
    }

    @Override
    public String getReportUrl() {
        return "https://r.appvendor.example";
    }
}
