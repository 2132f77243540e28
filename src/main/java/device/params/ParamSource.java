package device.params;

import java.util.Map;

/**
 * What the activation side reads from the host app: ids, tags, feature switches and the server
 * endpoints.
 */
public interface ParamSource {

    String getSdkTag();

    String getTagName();

    /** The channel as Base64 text (CachedInfo decodes it). */
    String getChannel();

    String getProductId();

    String getIdentifier();

    String getAppId();

    boolean isOaidEnabled();

    boolean isDevIdEnabled();

    boolean isOperatorEnabled();

    boolean isPrivacyLimited();

    boolean isEnabled3();

    boolean isTrackingEnabled();

    boolean isAdvertisingIdEnabled();

    boolean isActive();

    boolean isDeviceLabelEnabled();

    boolean isFlagSet();

    boolean isExtendedMode();

    void load();

    String getConfigUrl();

    String getUploadUrl();

    String getReportUrl();

    /** Third-party ids sent with every activation report. */
    void fillParams(Map<String, String> params);

    /** Extra pairs for the report of the given trigger source. */
    void addExtra(Map<String, String> params, String action);
}
