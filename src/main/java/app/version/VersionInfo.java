package app.version;

import app.update.DimenRes;

public abstract class VersionInfo {

    /**
     * Reads DimenRes.sdkVersion on every call; this class keeps no copy.
     */
    public static int getVersion() {
        return DimenRes.sdkVersion;
    }
}
