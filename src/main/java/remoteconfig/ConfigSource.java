/*
 * Abstract origin of remote config that a subclass passes to CloudManager through RemoteConfig's
 * registerSource. The five abstract getters must be supplied, while tag, protection mode and debug
 * mode have defaults (null, NONE_MODE, false) a subclass may override.
 */
package remoteconfig;

import java.util.List;

/**
 * Where remote config is fetched from. The URL getters by request: getChannelId AU, getSourceUrl FU
 * (after getTag), getProcessName BFU, getAppKey the auth check.
 */
public abstract class ConfigSource {
    public enum ProtectionMode {
        NONE_MODE, HALF_MODE
    }

    public abstract String getChannelId();

    public abstract String getSourceUrl();

    public abstract String getProcessName();

    public abstract String getAppKey();

    public abstract List getSwitches();

    public String getTag() {
        return null;
    }

    public ProtectionMode getProtectionMode() {
        return ProtectionMode.NONE_MODE;
    }

    public boolean isDebugMode() {
        return false;
    }
}
