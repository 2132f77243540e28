/*
 * Each constant holds a config key, a default and a cached value. refresh copies the remote config
 * into the cache, and isEnabled reads the cache through FlagReader, treating exactly 1 as on and
 * any other number as off.
 */
package app.sdk;

import app.core.SdkFacade;

/**
 * Switches of the analytics core, read from the remote config with a built-in default.
 */
public enum FeatureFlags {
    ENABLE_ALEX("enable_alex", 1L),
    ENABLE_DEBUG_LOGGER("enable_debug_logger", 0L);

    public final String key;
    public final long defaultValue;
    /**
     * Starts at the default and is changed only by refresh. It is volatile, so readers on other
     * threads see the latest reload.
     */
    volatile long value;

    FeatureFlags(String key, long defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public boolean isEnabled() {
        return FlagReader.getLongFlag(this) == 1L;
    }

    /**
     * Reloads every flag from the config; a missing or non-numeric value keeps the default.
     */
    public static void refresh() {
        for (FeatureFlags flag : values()) {
            long v = flag.defaultValue;
            try {
                v = Long.parseLong(SdkFacade.getConfig(flag.key, String.valueOf(flag.defaultValue)));
            } catch (Exception e) {
            }
            flag.value = v;
        }
    }
}
