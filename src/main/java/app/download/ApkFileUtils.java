/*
 * Finds where a downloaded APK for a package is stored and reads facts about it. getApkFile asks
 * DownloadController for the stored file, and the delete, overload and start helpers all build on
 * it. The signature and version helpers read an archive through
 * PackageManager.getPackageArchiveInfo without installing it. startDownloadTask first looks up a
 * task id kept in preferences under the package's key, so a download that is still running is not
 * started twice, and otherwise defers to DownloadController.verifyFile.
 */
package app.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import app.device.PackageInfoUtils;
import app.download2.DownloadController;
import app.download2.DownloadManager;
import app.upgrade.UpgradeReceiver;
import app.prefs.PrefUtils;
import task.TaskStore;

import app.config.ActionConfig;

/**
 * 计算 APK 文件路径、签名、版本等信息。
 */
public abstract class ApkFileUtils {

   public static File getApkFile(Context context, String packageName) {
      DownloadController controller = DownloadController.getInstance(context);
      return controller.getDownloadedFile(packageName);
   }

   public static void deleteApk(Context context, ActionConfig actionConfig) {
      File apkFile = getApkFile(context, actionConfig);
      // The controller can return null when no file is known, so the null check guards the delete;
      // the boolean result of delete is ignored.
      if (apkFile != null) {
         apkFile.delete();
      }
   }

   public static File getApkFile(Context context, ActionConfig actionConfig) {
      return getApkFile(context, actionConfig.packageName);
   }

   public static String getSignatureHash(Context context, String packageName) {
      return PackageInfoUtils.getSignatureHashOf(context, packageName);
   }

   public static String getApkSignature(Context context, String filePath) {
      PackageInfo packageInfo = null;

      try {
         // Any exception while the archive is parsed leaves packageInfo null, so the method
         // returns null instead of throwing.
         packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
      } catch (Exception ignored) {
      }

      return packageInfo != null ? PackageInfoUtils.hashSignatures(packageInfo.signatures) : null;
   }

   public static boolean startDownloadTask(Context context, ActionConfig actionConfig) {
      DownloadManager downloadManager = UpgradeReceiver.getInstance().getSettings().getDownloadManager();
      if (downloadManager != null) {
         // -1 is the default when no id is stored, so the status query is skipped.
         long taskId = PrefUtils.getLong(context, TaskStore.suffixKey(actionConfig.packageName), "id", -1L);
         if (taskId >= 0L) {
            if (downloadManager.isDownloading(downloadManager.queryDownloadStatus(context, taskId))) {
               return false;
            }
         }
      }

      // Reached when there is no download manager, no stored id, or the stored task is not
      // downloading; the result is whatever verifyFile reports for the current file, with false as
      // its last argument.
      return DownloadController.getInstance(context).verifyFile(actionConfig.packageName, getApkFile(context, actionConfig), false);
   }

   public static int getVersionCode(Context context, String archivePath) {
      PackageInfo packageInfo;
      // Returns -1 when the archive cannot be parsed, so callers must treat negative values as
      // unknown.
      if ((packageInfo = context.getPackageManager().getPackageArchiveInfo(archivePath, 0)) == null) {
         return -1;
      } else {
         return packageInfo.versionCode;
      }
   }
}
