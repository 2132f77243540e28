package app.sysprop;

/**
 * Each logging method takes a message and discards it, since none has a body.
 */
public abstract class LogUtils {

    public static void logInfo(Object msg) {
    }

    public static void logWarn(Object msg) {
    }

    public static void logDebug(Object msg) {
    }
}
