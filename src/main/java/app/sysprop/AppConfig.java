/*
 * Fixed marker list. Order does not matter, since a substring match against any single entry is
 * enough.
 */
package app.sysprop;

/**
 * Package names of known app-cloning / virtual environments, matched as substrings by
 * app.security.VirtualEnvDetector.
 */
public abstract class AppConfig {
    public static final String[] virtualMarkers = {
            "com.lbe.parallel",
            "com.excelliance.dualaid",
            "com.lody.virtual",
            "io.va.exposed",
            "com.bly.dkplat",
            "com.qihoo.magic",
            "com.parallel.space"
    };
}
