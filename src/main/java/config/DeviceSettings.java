package config;

import java.util.HashMap;
import java.util.Map;

/**
 * Encoded settings table read by app.device.ConfigMap. Its entries are hidden data and stay
 * empty here.
 */
public abstract class DeviceSettings {
    public static final Map settings = new HashMap();

    public static int getSettingsVersion() {
        return 0;
    }

    public static Map getSettings() {
        return settings;
    }
}
