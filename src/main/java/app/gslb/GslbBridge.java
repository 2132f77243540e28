/*
 * Reports host resolution through the bridge as always off; isEnabled returns false and the
 * private constructor blocks instances.
 */
package app.gslb;

/** Host-resolution (GSLB) service bridge; no such service is bound in this app. */
public final class GslbBridge {
    private GslbBridge() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
