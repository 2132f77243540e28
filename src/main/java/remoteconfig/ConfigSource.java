package remoteconfig;

import java.util.List;

/** Where remote config is fetched from. (Thin entry until the remote-config issue lands.) */
public abstract class ConfigSource {
    public abstract String getChannelId();

    public abstract String getSourceUrl();

    public abstract String getProcessName();

    public abstract String getAppKey();

    public abstract List getSwitches();
}
