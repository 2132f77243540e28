package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

/**
 * Utility for gathering installation metadata from PackageManager.
 */
public abstract class AppInstall {

    public static long getFirstInstallTime(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo != null) {
            return packageInfo.firstInstallTime;
        }
        return 0L;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns the first 16 bytes of the app's first signature.
     */
    public static byte[] getSignatureBytes(Context context) {
        try {
            // Fixed size 16 — holds exactly the first 16 bytes of the signature.
            byte[] partOfSignature = new byte[16];
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            if (signatures != null) {
                byte[] ss = signatures[0].toByteArray();
                System.arraycopy(ss, 0, partOfSignature, 0, 16);
                return partOfSignature;
            }
            return null;
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
    }

    /**
     * Returns the app's label.
     */
    public static String getAppLabel(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        // loadLabel reads a label resource as well as a label written as text
        return packageInfo == null ? null : packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Whether the app has not been updated since it was installed.
     */
    public static boolean isFirstInstall(Context context) {
        boolean result = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long firstInstall = packageInfo.firstInstallTime;
            long lastUpdate = packageInfo.lastUpdateTime;
            if (firstInstall == lastUpdate) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }
    }


    /**
     * Get the PackageInfo metadata for the calling app.
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 16384);
        } catch (Exception e) {
        }
        return packageInfo;
    }
}
