package remoteconfig;

import java.util.Map;

/** Remote config entry. (Thin entry until the remote-config issue joins it to CloudManager.) */
public final class RemoteConfig {
    public static final ConfigReader Companion = new ConfigReader();

    public interface ConfigListener {
        void onConfigChanged(String moduleName, Map configKeyValues);
    }

    public static final class ConfigReader {
        public void fetch(String... keys) {
        }

        public void registerSource(ConfigSource source) {
        }

        public void subscribe(ConfigListener listener, String... modules) {
        }
    }
}
