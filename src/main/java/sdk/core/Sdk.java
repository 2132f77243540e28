/*
 * Process-wide static holder that the HTTP engine, the parsers and the account area all read.
 * Callers install a Callbacks and a Reporter through the setters and read them back through the
 * getters, and null means no hook is installed. The single Settings instance is shared and changed
 * in place, while appName and supported have no setters and are assigned directly.
 */
package sdk.core;

import android.content.Context;
import android.os.Bundle;

/**
 * Account SDK settings and hooks shared by the HTTP engine, the JSON parsers and the account area.
 * Nothing is set by default: no error hook, no reporter, no host override.
 */
public final class Sdk {

    /** Global hook that sees every business error before it is thrown to the caller. */
    public interface Callbacks {
        void onApiError(Context context, int code, String message);
    }

    /** Receives the engine's request reports (event id plus bundle). */
    public interface Reporter {
        void report(int eventId, Bundle bundle);
    }

    /** Host settings; a non-empty host override wins over the configured host. */
    public static class Settings {
        /**
         * These are public fields, so they can be written directly, but only hostOverride has a
         * setter.
         */
        public String hostOverride;
        public String defaultHost;
        public String appId;

        public String getHostOverride() {
            return hostOverride;
        }

        public void setHostOverride(String hostOverride) {
            this.hostOverride = hostOverride;
        }

        public String getDefaultHost() {
            return defaultHost;
        }

        public String getAppId() {
            return appId;
        }
    }

    public static Callbacks callbacks;
    public static Reporter reporter;
    /**
     * Final and created once, so every caller reads and changes the same Settings; only its fields
     * ever change.
     */
    public static final Settings settings = new Settings();
    /**
     * Starts at 1. appName stays null and supported stays false until code assigns them.
     */
    public static int version = 1;
    public static String appName;
    public static boolean supported;

    /**
     * Private so the class is only used through its statics.
     */
    private Sdk() {
    }

    public static Callbacks getCallbacks() {
        return callbacks;
    }

    public static void setCallbacks(Callbacks cb) {
        callbacks = cb;
    }

    public static Reporter getReporter() {
        return reporter;
    }

    public static void setReporter(Reporter r) {
        reporter = r;
    }

    public static Settings getSettings() {
        return settings;
    }

    public static int getVersion() {
        return version;
    }

    public static String getAppName() {
        return appName;
    }

    public static boolean isSupported() {
        return supported;
    }
}
