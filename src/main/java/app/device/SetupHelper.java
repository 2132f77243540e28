/*
 * Loads the package facts when a caller asks, then sets the volatile setUp flag so other threads
 * see it. isReady also requires the hash kept by loadSignatureHash.
 */
package app.device;

import android.content.Context;

/**
 * One-time device set-up before the first report: the package facts (install times, signature
 * hash) are read; isReady tells whether that has been done and gave a signature hash.
 */
public abstract class SetupHelper {
    public static volatile boolean setUp;

    public static void setup(Context context) {
        PackageInfoUtils.getFirstInstallTime(context);
        PackageInfoUtils.loadSignatureHash(context);
        // The flag is set even when no hash was found, which is why isReady checks the hash as
        // well.
        setUp = true;
    }

    public static boolean isReady(Context context) {
        return setUp && PackageInfoUtils.getSignatureHash() != null;
    }
}
