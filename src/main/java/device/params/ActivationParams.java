package device.params;

/** Activation server endpoints. (Thin entry until the activation issue lands.) */
public abstract class ActivationParams {
    public String getConfigUrl() {
        return null;
    }

    public String getUploadUrl() {
        return null;
    }

    public String getReportUrl() {
        return null;
    }
}
