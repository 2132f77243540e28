package device.params;

import android.text.TextUtils;
import android.util.Base64;

import java.util.Map;

import app.core.SdkFacade;
import app.device.CachedIdentity;
import app.telemetry2.OaidFetcher;

/**
 * The params the host app gives through SdkFacade, with every identifier source switched on and
 * no privacy limit. load() takes the host's values again.
 */
public abstract class BaseParamBuilder implements ParamSource {
    public String sdkName;
    public String channelId;
    public String appId;
    public String deviceId;

    public BaseParamBuilder() {
        load();
    }

    @Override
    public void load() {
        sdkName = SdkFacade.getSdkName();
        channelId = SdkFacade.getChannelId();
        appId = SdkFacade.getAppIdentifier();
        deviceId = SdkFacade.getDeviceId();
    }

    @Override
    public String getSdkTag() {
        return "";
    }

    @Override
    public String getTagName() {
        return sdkName == null ? "" : sdkName;
    }

    @Override
    public String getChannel() {
        if (TextUtils.isEmpty(channelId)) {
            return "";
        }
        return Base64.encodeToString(channelId.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public String getProductId() {
        return sdkName == null ? "" : sdkName;
    }

    @Override
    public String getIdentifier() {
        return deviceId == null ? "" : deviceId;
    }

    @Override
    public String getAppId() {
        return appId == null ? "" : appId;
    }

    @Override
    public boolean isOaidEnabled() {
        return true;
    }

    @Override
    public boolean isDevIdEnabled() {
        return true;
    }

    @Override
    public boolean isOperatorEnabled() {
        return true;
    }

    @Override
    public boolean isPrivacyLimited() {
        return false;
    }

    @Override
    public boolean isEnabled3() {
        return false;
    }

    @Override
    public boolean isTrackingEnabled() {
        return true;
    }

    @Override
    public boolean isAdvertisingIdEnabled() {
        return true;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isDeviceLabelEnabled() {
        return true;
    }

    @Override
    public boolean isFlagSet() {
        return false;
    }

    @Override
    public boolean isExtendedMode() {
        return false;
    }

    @Override
    public void fillParams(Map<String, String> params) {
        if (!TextUtils.isEmpty(OaidFetcher.oaid)) {
            params.put("oaid", OaidFetcher.oaid);
        }
        String id = CachedIdentity.getDeviceId();
        if (!TextUtils.isEmpty(id)) {
            params.put("did", id);
        }
    }

    @Override
    public void addExtra(Map<String, String> params, String action) {
    }
}
