package app.version;

import app.update.DimenRes;

public abstract class VersionInfo {

    /**
     * Reads DimenRes.resource1 on every call; this class keeps no copy.
     */
    public static int getVersion() {
        return DimenRes.resource1;
    }
}
