/*
 * Counts a device as rooted when any of three probes hits. isRooted runs them in the order build
 * tags, su file paths, installed packages, and stops at the first true.
 */
package app.security;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Root probe: test-keys build tags, an su binary on the usual paths, or a known root manager
 * package installed.
 */
public class RootCheck {
    /**
     * An existing file at any one of these paths is enough; only its existence is checked, not
     * whether it can run.
     */
    public static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/bin/.ext/su", "/system/sd/xbin/su", "/data/local/su",
            "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"
    };
    public static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser",
            "com.noshufou.android.su", "com.thirdparty.superuser"
    };
    public final Context context;

    public RootCheck(Context context) {
        this.context = context;
    }

    public boolean hasTestKeys() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    public boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null context skips the package probe, so isRooted then rests on the first two probes
     * alone.
     */
    public boolean hasRootPackage() {
        if (context == null) {
            return false;
        }
        for (String pkg : ROOT_PACKAGES) {
            // getPackageInfo throws when the package is absent, so reaching the return means the
            // package is installed. Any other exception is also read as absent.
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    public boolean isRooted() {
        return hasTestKeys() || hasSuBinary() || hasRootPackage();
    }
}
