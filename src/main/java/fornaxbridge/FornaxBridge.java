/*
 * Reads one app config switch through SdkFacade.getConfig.
 */
package fornaxbridge;

import app.core.SdkFacade;

/**
 * Whether the Fornax analytics side takes over device identifiers, read from the app config
 * ("fornax_enable", off unless set to "1").
 */
public abstract class FornaxBridge {

    public static boolean isFornaxEnabled() {
        // Only the exact string "1" turns it on; a missing key falls back to "0", and values like
        // "true" read as off.
        return "1".equals(SdkFacade.getConfig("fornax_enable", "0"));
    }
}
