package app.util;

import app.device.ProcessInfo;

/**
 * Provides the key that names cache files and preferences.
 */
public abstract class KeyProvider {

    public static String getKey() {
        return ProcessInfo.currentProcessName();
    }
}
