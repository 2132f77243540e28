/*
 * Caches facts about this app's own package in static fields: version code, install and update
 * times, target SDK, installer, and MD5 hashes of the signing certificates and of the APK file. It
 * also looks up the same facts for other packages and starts an APK install. refreshInfo fills the
 * version and times synchronously. While either hash is missing, it also computes the hashes on a
 * background thread, at most once per 20 minutes. loadSignatureHash and loadApkHash compute their
 * hash on the calling thread and then pass the same PackageInfo to refreshInfo. The getters treat
 * the initial 0, -1 or null values as unset and reload on demand.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;

import app.core.SdkFacade;
import provider.FileProviderUtils;

import java.io.File;
import java.security.MessageDigest;

public abstract class PackageInfoUtils {
    /**
     * Zero means unset; getVersionCode reloads while it is not positive.
     */
    public static int versionCode;
    public static long lastUpdateTime = -1;
    public static long firstInstallTime = -1;
    public static String signatureHash;
    public static String apkHash;
    /**
     * Time of the last background hash attempt, used to throttle refreshInfo; it starts at 0, so
     * the first call always passes.
     */
    public static long lastInfoRefreshTime;
    public static String installerPackage;
    /**
     * -1 means not yet read; getTargetSdkVersion caches the value after the first read.
     */
    public static int targetSdkVersion = -1;

    public static final boolean installApkFile(Context context, File file) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // Target 21 and targets 24 and up use a content URI with a read grant; targets 22 and 23,
        // and those below 21, take the plain-path branch.
        if (getTargetSdkVersion(context) == Build.VERSION_CODES.LOLLIPOP) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                intent.setDataAndType(
                        FileProviderUtils.getUriForFile(context, context.getPackageName() + ".x_share.fileProvider", file),
                        ShareConstants.mimeType()
                );
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // Used when the first authority fails, for example when no provider is declared
                // under it.
                try {
                    intent.setDataAndType(
                            FileProviderUtils.getUriForFile(context, context.getPackageName() + ".fileProvider", file),
                            ShareConstants.mimeType()
                    );
                    context.startActivity(intent);
                    return true;
                } catch (Exception e2) {
                    return false;
                }
            }
        } else if (getTargetSdkVersion(context) >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                intent.setDataAndType(
                        FileProviderUtils.getUriForFile(context, context.getPackageName() + ".x_share.fileProvider", file),
                        ShareConstants.mimeType()
                );
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                try {
                    intent.setDataAndType(
                            FileProviderUtils.getUriForFile(context, context.getPackageName() + ".fileProvider", file),
                            ShareConstants.mimeType()
                    );
                    context.startActivity(intent);
                    return true;
                } catch (Exception e2) {
                    return false;
                }
            }
        } else {
            // A path URI built from ShareConstants.uriPrefix() is started from the application
            // context, which is why FLAG_ACTIVITY_NEW_TASK is set.
            intent.setDataAndType(Uri.parse(ShareConstants.uriPrefix() + file.getPath()), ShareConstants.mimeType());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.getApplicationContext().startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public static boolean installApkByPath(Context context, String path) {
        return installApkFile(context, new File(path));
    }

    public static boolean isInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // A null package manager or a failed lookup both report the package as absent.
        if (pm == null) return false;
        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(packageName, 0);
        } catch (Exception ignored) {
        }
        return info != null;
    }

    public static boolean isSameVersion() {
        return SdkFacade.getLastSeen() == SdkFacade.getInstallTime();
    }

    public static boolean isSystemApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            // FLAG_SYSTEM is bit value 1, so comparing the masked flags to 1 tests that bit.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String getSignatureHash() {
        return signatureHash;
    }

    public static String setSignatureHash(String hash) {
        signatureHash = hash;
        return hash;
    }

    /**
     * Synchronized so that concurrent callers do not both pass the throttle check and start two
     * hash threads.
     */
    public static synchronized void refreshInfo(Context context, final PackageInfo packageInfo) {
        try {
            // With a null argument, the info is fetched with flags 0 and carries no signatures, so
            // the thread can then fill only the APK hash.
            PackageInfo info = packageInfo == null
                    ? context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                    : packageInfo;
            versionCode = info.versionCode;
            firstInstallTime = info.firstInstallTime;
            lastUpdateTime = info.lastUpdateTime;
            if (apkHash == null || signatureHash == null) {
                long elapsed = System.currentTimeMillis() - lastInfoRefreshTime;
                // A negative elapsed time covers a clock set backwards. For example, 5 minutes
                // since the last attempt skips the thread, while 25 minutes starts it.
                if (elapsed >= 20 * 60 * 1000 || elapsed < 0) {
                    lastInfoRefreshTime = System.currentTimeMillis();
                    final PackageInfo snapshot = info;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            if (snapshot == null) return;
                            // Each hash is written only if it is still null, so a value stored
                            // meanwhile by loadSignatureHash or loadApkHash is kept.
                            if (getSignatureHash() == null && snapshot.signatures != null) {
                                setSignatureHash(hashSignatures(snapshot.signatures));
                            }
                            if (getApkHash() == null && snapshot.applicationInfo != null) {
                                setApkHash(EncodingUtils.encode(
                                        DigestUtils.digest("MD5", new File(snapshot.applicationInfo.publicSourceDir))));
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static String getApkHash() {
        return apkHash;
    }

    public static String setApkHash(String hash) {
        apkHash = hash;
        return hash;
    }

    public static String loadSignatureHash(Context context) {
        if (signatureHash == null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (info != null && info.signatures != null) {
                    signatureHash = hashSignatures(info.signatures);
                    refreshInfo(context, info);
                }
            } catch (Exception ignored) {
            }
        }
        return signatureHash;
    }

    /**
     * Results for other packages are not cached; a missing package or a missing signature array
     * gives null.
     */
    public static String getSignatureHashOf(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                return hashSignatures(info.signatures);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static long getLastUpdateTimeOf(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.lastUpdateTime;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Hashes the whole APK file on the calling thread, then refreshes the version and time fields
     * from the same info.
     */
    public static String loadApkHash(Context context) {
        if (apkHash == null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                if (info != null) {
                    apkHash = EncodingUtils.encode(
                            DigestUtils.digest("MD5", new File(info.applicationInfo.publicSourceDir)));
                    refreshInfo(context, info);
                }
            } catch (Exception ignored) {
            }
        }
        return apkHash;
    }

    /**
     * If the refresh fails, -1 is returned again and the next call retries.
     */
    public static long getFirstInstallTime(Context context) {
        if (firstInstallTime >= 0) {
            return firstInstallTime;
        }
        refreshInfo(context, null);
        return firstInstallTime;
    }

    public static String getInstallerPackage(Context context) {
        // Only a non-null installer name is effectively cached; a null answer is fetched again on
        // the next call.
        if (installerPackage == null) {
            installerPackage = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
        return installerPackage;
    }

    public static long getLastUpdateTime(Context context) {
        if (lastUpdateTime >= 0) {
            return lastUpdateTime;
        }
        refreshInfo(context, null);
        return lastUpdateTime;
    }

    public static int getTargetSdkVersion(Context context) {
        if (targetSdkVersion != -1) {
            return targetSdkVersion;
        }
        targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        return targetSdkVersion;
    }

    public static int getVersionCode(Context context) {
        if (versionCode > 0) {
            return versionCode;
        }
        // If the refresh fails, 0 is returned and the next call retries.
        refreshInfo(context, null);
        return versionCode;
    }

    /**
     * All certificates are fed into one MD5 digest in array order, so a different order gives a
     * different hash; any exception gives null.
     */
    public static String hashSignatures(Signature[] signatures) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (Signature sig : signatures) {
                md.update(sig.toByteArray());
            }
            return EncodingUtils.encode(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns -1 when the package is missing or the lookup fails.
     */
    public static int getVersionCodeOf(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }
}
