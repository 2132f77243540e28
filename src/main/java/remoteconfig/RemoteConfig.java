/*
 * Thin facade that keeps no state of its own: every method forwards to the CloudManager singleton
 * or to static ExperimentCache lookups. INSTANCE serves listener registration and value lookups,
 * while Companion groups source registration, key fetching and module subscription.
 */
package remoteconfig;

import java.util.Map;

import app.experiment.ExperimentCache;
import cache.CloudManager;

/** Remote config entry: joins the app's calls to CloudManager and ExperimentCache. */
public final class RemoteConfig {
    public static final RemoteConfig INSTANCE = new RemoteConfig();

    public static final ConfigReader Companion = new ConfigReader();

    public interface ConfigListener {
        void onConfigChanged(String moduleName, Map configKeyValues);
    }

    public interface KeyListener {
        void onKeyChanged(String key);
    }

    /**
     * The keys are passed on unchanged; calling with none passes an empty array.
     */
    public void registerListener(ConfigListener listener, String... keys) {
        CloudManager.INSTANCE.registerListener(listener, keys);
    }

    public void registerKeyListener(KeyListener listener, String... keys) {
        CloudManager.INSTANCE.registerBroadcastListener(listener, keys);
    }

    public String resolve(String file, String key, String defaultValue) {
        return ExperimentCache.getProperty(file, key, defaultValue);
    }

    /**
     * Looks up by key alone through getExperimentString, whereas resolve also names a file.
     */
    public String resolveDefault(String key, String defaultValue) {
        return ExperimentCache.getExperimentString(key, defaultValue);
    }

    public static final class ConfigReader {
        public void fetch(String... keys) {
            CloudManager.INSTANCE.registerKeys(keys);
        }

        public void registerSource(ConfigSource source) {
            CloudManager.INSTANCE.init(source);
        }

        /**
         * Makes the same CloudManager call as the outer registerListener, so both register
         * listeners in the same way.
         */
        public void subscribe(ConfigListener listener, String... modules) {
            CloudManager.INSTANCE.registerListener(listener, modules);
        }
    }
}
