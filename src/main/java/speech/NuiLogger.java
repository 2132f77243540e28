/*
 * Singleton that keeps the speech SDK's debug folder and formats the text for its error codes.
 */
package speech;

import java.io.File;

/** The speech SDK's debug folder and the text shown for its error codes. */
public final class NuiLogger {
    public static final NuiLogger INSTANCE = new NuiLogger();

    /**
     * Volatile so that a path set on one thread is seen by threads that read it later.
     */
    private volatile String debugPath;

    private NuiLogger() {
    }

    /** Creates the folder the SDK writes its debug audio and logs into. */
    public void initDebugPath(String path) {
        debugPath = path;
        if (path != null) {
            // The result of mkdirs is ignored, so debugPath is kept whether the folder already
            // existed, was created or couldn't be made.
            new File(path).mkdirs();
        }
    }

    public String getDebugPath() {
        return debugPath;
    }

    /** The message for an error code: the given detail when there is one, else the code itself. */
    public String getErrorMessage(int code, String detail) {
        // For example, code 5 with detail "timeout" gives "timeout (5)"; a null or empty detail
        // gives the fixed prefix followed by the code.
        if (detail != null && !detail.isEmpty()) {
            return detail + " (" + code + ")";
        }
        return "错误码 " + code;
    }
}
