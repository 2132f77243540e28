/*
 * Installs an already downloaded APK for an ActionConfig, or first sends the user through the
 * install-permission flow. install always asks for the permission check, while installIfReady lets
 * callers skip it. RomPolicy decides whether the permission flow is bypassed on certain devices
 * and records each install.
 */
package app.download;

import android.content.Context;

import java.io.File;

import app.device.PackageInfoUtils;
import app.install.InstallGuide;
import toast.ToastNotices;

import app.config.ActionConfig;

/**
 * APK 安装入口：决定何时触发安装，必要时引导授权安装权限。
 */
public abstract class ApkInstaller {

    public static boolean install(Context context, ActionConfig actionConfig) {
        return installIfReady(context, actionConfig, true);
    }

    /**
     * 如果 APK 已存在，则决定是否引导授权、是否安装，并通知用户。
     */
    public static boolean installIfReady(Context context, ActionConfig actionConfig, boolean requirePermission) {
        File apkFile = ApkFileUtils.getApkFile(context, actionConfig);
        if (apkFile != null && apkFile.exists()) {
            // The permission flow runs only when it is requested, the app still lacks the install
            // permission, and RomPolicy does not mark the device restricted; in that case false is
            // returned and nothing is installed yet.
            if (requirePermission && InstallGuide.needsInstallPermission(context) && !RomPolicy.isRestricted(context, actionConfig)) {
                InstallGuide.launchInstallFlow(context, actionConfig);
                return false;
            } else {
                // The install is recorded before the installer starts, so RomPolicy's count
                // includes this attempt on later calls.
                RomPolicy.recordInstall(context, actionConfig);
                PackageInfoUtils.installApkFile(context, apkFile);
                ToastNotices.showPresentation(context.getApplicationContext(), actionConfig);
                return true;
            }
        } else {
            return false;
        }
    }
}
