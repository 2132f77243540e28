/*
 * Drives the install of an APK described by an ActionConfig. install picks a path from the upgrade
 * setting and the INSTALL_PACKAGES permission, and installDownloaded hands the file to the
 * download package's installer. When startDownloadTask returns false, the flow goes through
 * requestStoragePermission into startInstall, which queues the download and watches it.
 * startInstall can re-enter install once, guarded by retried, and a failure of the watched
 * download also re-enters install.
 */
package app.install2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import app.ui.UnDisplayUtils;

import app.update.ResultHandler;

import app.upgrade.UpgradeReceiver;

import app.download.ApkFileUtils;
import app.download.InstallChecks;

import app.device.PermissionUtils;

import app.prompt.PromptActivity;

import toast.ToastNotices;

import app.download2.DownloadController;
import app.download2.DownloadManager;
import app.download2.DownloadReporter;

import app.prefs.PrefUtils;

import task.TaskStore;

import app.config.ActionConfig;

import java.io.File;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;

import org.hercules.prm.PermissionCallback;
import org.hercules.prm.PermissionRequest;

public class ApkInstaller implements ResultHandler {
    public final ActionConfig info;
    /**
     * Set the first time startInstall finds the package not downloadable. After that, that path no
     * longer re-enters install and the showError call is skipped.
     */
    public boolean retried = false;
    public final boolean allowInstall;
    /**
     * Compared with "manual" in startInstall to choose manual mode, and passed along when a
     * download is queued.
     */
    public String source;

    public ApkInstaller(ActionConfig config, boolean install, String source) {
        this.info = config;
        this.allowInstall = install;
        this.source = source;
    }

    @Override
    public boolean handle(Object target) {
        // The target must be a Context, and any other object fails the cast.
        return install((Context) target);
    }

    public boolean install(final Context context) {
        UpgradeReceiver.getInstance().getSettings().prepare();

        final ActionConfig info = this.info;
        boolean hasUpgrade = UpgradeReceiver.getInstance().getSettings().hasUpgrade(context);
        boolean canInstall = PermissionUtils.checkPermission(context,
                "android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
        // With neither an upgrade pending nor the install permission, the downloaded-file path is
        // used directly.
        if (!hasUpgrade && !canInstall) {
            return installDownloaded(context, info);
        } else {
            if (ApkFileUtils.startDownloadTask(context, info)) {
                final File apkFile = ApkFileUtils.getApkFile(context, info);
                assert apkFile != null;
                if (canInstall) {
                    return InstallChecks.canInstall(context, info.packageName, apkFile.getAbsolutePath(), null);
                } else if (hasUpgrade) {
                    // The blocked check runs on a background task, so install returns false at
                    // once. The later install happens only if the file is not blocked and the
                    // package is this app's own.
                    Task.call(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return InstallChecks.isBlocked(apkFile.getAbsolutePath());
                        }
                    }).continueWith(new Continuation() {
                        @Override
                        public Task then(Task task) {
                            if ((Boolean) task.getResult()) {
                                return null;
                            }

                            if (context.getPackageName().equals(info.packageName)) {
                                tryInstall(ApkInstaller.this, context, info);
                            }
                            return null;
                        }
                    });
                }
            } else {
                // Returns true because the flow continues asynchronously, through the permission
                // callback or straight into startInstall.
                requestStoragePermission(context, info);
                return true;
            }
            return false;
        }
    }

    public static boolean tryInstall(ApkInstaller target, Context context, ActionConfig info) {
        return target.installDownloaded(context, info);
    }

    public final boolean installDownloaded(final Context context, final ActionConfig info) {
        if (ApkFileUtils.startDownloadTask(context, info)) {
            if ("apk".equals(PromptActivity.getSource())) {
                UnDisplayUtils.uiHandler.sendEmptyMessage(250);
            }
            return app.download.ApkInstaller.install(context, info);
        } else {
            requestStoragePermission(context, info);
            return false;
        }
    }

    /**
     * From API 30 (R) on, no storage permission is requested and startInstall runs directly. Below
     * that, it runs only after WRITE_EXTERNAL_STORAGE is granted, and a denial ends the flow
     * silently.
     */
    public final void requestStoragePermission(final Context context, final ActionConfig info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runInstall(this, context, info);
        } else {
            PermissionRequest.with(context)
                    .permissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .callback(new PermissionCallback() {
                        @Override
                        public void onGranted(String[] granted) {
                            ApkInstaller.runInstall(ApkInstaller.this, context, info);
                        }

                        @Override
                        public void onDenied(String[] denied) {

                        }
                    })
                    .request();
        }
    }

    public static void runInstall(ApkInstaller target, Context context, ActionConfig info) {
        target.startInstall(context, info);
    }

    public final void startInstall(final Context context, final ActionConfig info) {
        if (!retried) ToastNotices.showError(context, info);

        final boolean manualMode = "manual".equals(source);
        final DownloadController hub = DownloadController.getInstance(context);
        // This result decides both whether a download is queued and whether the one-time retry
        // below fires.
        boolean canDownload = hub.checkDownloadable(info.packageName, info.downloadUrl, manualMode, true);

        if (manualMode) {
            PrefUtils.putIntAsync(context, TaskStore.suffixKey(info.packageName),
                    "rt", 0);
        }

        // Only on the first failure: mark retried and re-enter install, which can lead back here.
        // On the second pass retried is already set, so execution falls through instead of
        // looping.
        if (!canDownload && !retried) {
            retried = true;
            install(context);
            return;
        }

        final DownloadManager downloadManager =
                UpgradeReceiver.getInstance().getSettings().getDownloadManager();
        if (downloadManager != null && canDownload) {
            hub.enqueueDownload(info.packageName, this.source);
        }

        // The default of -1 means no stored download id, and then no reporter is attached.
        long tmpId = PrefUtils.getLong(context,
                TaskStore.suffixKey(info.packageName), "id", -1);

        if (downloadManager != null && tmpId > -1) {
            final long downloadId = tmpId;
            // The reporter sits on a shared manager and receives events for every download. Each
            // callback therefore compares the id before acting and detaches itself once its own
            // download ends.
            downloadManager.addReporter(new DownloadReporter.DownloadReporterAdapter() {
                @Override
                public void onFailure(long id, String cause) {
                    super.onFailure(id, cause);
                    if (UpgradeReceiver.getInstance().getSettings().isProgressVisible()
                            && "apk".equals(PromptActivity.getSource())) {
                        UnDisplayUtils.uiHandler.sendEmptyMessage(250);
                    }
                    // When the watched download fails, the reporter detaches and install is
                    // restarted from the top.
                    if (id == downloadId) {
                        downloadManager.removeReporter(this);
                        install(context);
                    }
                }

                @Override
                public void onSuccess(long id, String location) {
                    super.onSuccess(id, location);
                    if (id == downloadId) downloadManager.removeReporter(this);
                }

                @Override
                public void onProgress(long id, long curBytes, long totalBytes) {
                    // Sent only once the total is known, e.g. 512 of 2048 gives 25.
                    if (totalBytes > 0 && UpgradeReceiver.getInstance().getSettings().isProgressVisible()
                            && "apk".equals(PromptActivity.getSource())) {
                        Bundle bundle = new Bundle();
                        // The int cast truncates, so 1 of 3 bytes sends 33.
                        bundle.putInt("num", (int) ((float) curBytes / totalBytes * 100));
                        Message msg = new Message();
                        msg.what = 666;
                        msg.setData(bundle);
                        UnDisplayUtils.uiHandler.sendMessage(msg);
                    }
                }
            });
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
