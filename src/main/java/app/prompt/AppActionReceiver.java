package app.prompt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.ads.AdSourceConfig;
import app.config.ActionConfig;
import app.core.SdkFacade;
import app.download.FileLocker;
import app.download.NeptuneReporter;
import app.download.StatsBundles;
import app.download2.DownloadController;
import app.download2.DownloadManager;
import app.receiver.ReceiverRegistry;
import app.update.ImageCache;
import app.upgrade.ConditionalUpgradeTask;
import app.upgrade.ShownRecord;
import app.upgrade.UpgradeReceiver;
import app.upgrade.UpgradeTask;

import java.io.File;

/**
 * Handles upgrade requests, main activity start and download success broadcasts for this package.
 * A file lock lets only one holder handle a broadcast at a time.
 */
public class AppActionReceiver extends BroadcastReceiver {
    public Handler mainHandler;

    public final void handleIntent(Context context, final Intent intent) {
        UpgradeReceiver instance = UpgradeReceiver.getInstance();
        AdSourceConfig settings = instance.getSettings();
        final boolean isDebugMode = SdkFacade.isDebugMode();
        final String packageName = context.getPackageName();
        // Upgrade requests are handled only when they name this app's own package.
        if ("org.neptune.act.APUP".equals(intent.getAction())) {
            String stringExtra = intent.getStringExtra("pkg");
            if (packageName.equals(stringExtra)) {
                if (isDebugMode) {
                    settings.getConfigOptions();
                }
                final ActionConfig upgradeInfo = instance.getUpgradeInfo(context, stringExtra);
                if (upgradeInfo != null && upgradeInfo.isValid()) {
                    // Images that have not been loaded yet are preloaded before any upgrade task
                    // runs.
                    if (!upgradeInfo.isImagesLoaded()) {
                        preloadImages(context, upgradeInfo);
                    }
                    String requestType = intent.getStringExtra("REQUEST_TYPE");
                    if ("auto".equals(requestType)) {
                        // ConditionalUpgradeTask runs only with auto upgrade or an earlier shown
                        // record, while UpgradeTask always runs for "auto" requests. Other request
                        // types do nothing.
                        if (upgradeInfo.isAutoUpgrade() || ShownRecord.isShown()) {
                            new ConditionalUpgradeTask(context, requestType).execute(upgradeInfo);
                        }
                        new UpgradeTask(context, requestType).execute(upgradeInfo);
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if ("org.neptune.act.mainactivity.start".equals(intent.getAction())) {

            // On main activity start, both upgrade tasks are retried and pending downloads
            // resumed, all with source "pending".
            instance.tryOpenUpgrade(context, packageName, new ConditionalUpgradeTask(context, "pending"));
            instance.tryOpenUpgrade(context, packageName, new UpgradeTask(context, "pending"));
            DownloadController.getInstance(context).resumePending(false, "pending");
            return;
        }
        // This action name is built from the package name, so it must match the one register adds
        // to the filter.
        if (!DownloadManager.ACTION_DOWNLOAD_SUCCESS(context.getPackageName()).equals(intent.getAction())) {
            return;
        }
        if (isDebugMode) {
            String stringExtra = intent.getStringExtra("pkg");
            if (!TextUtils.isEmpty(stringExtra) && stringExtra.equals(packageName)) {
                instance.getUpgradeInfo(context, stringExtra);
            }
        }

    }

    // Preloads the upgrade images and reports the result of each load.
    public static void preloadImages(Context context, final ActionConfig upgradeInfo) {
        // Nothing loads without an image cache instance. Each of the three URLs reports 1 on
        // success and 0 on failure under the same event id.
        ImageCache sdkInstance = UpgradeReceiver.getInstance().getSettings().getSdkInstance();
        if (sdkInstance != null) {
            sdkInstance.load(context, upgradeInfo.imageUrl, new ImageCache.LoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    NeptuneReporter.reportIfAllowed(67305333, StatsBundles.imagePreloadEvent(-1, upgradeInfo.imageUrl, 1), 1);
                }

                @Override
                public void onError(String str) {
                    NeptuneReporter.reportIfAllowed(67305333, StatsBundles.imagePreloadEvent(-1, upgradeInfo.imageUrl, 0), 1);
                }
            });
            sdkInstance.load(context, upgradeInfo.iconUrl, new ImageCache.LoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    NeptuneReporter.reportIfAllowed(67305333, StatsBundles.imagePreloadEvent(-1, upgradeInfo.iconUrl, 1), 1);
                }

                @Override
                public void onError(String str) {
                    NeptuneReporter.reportIfAllowed(67305333, StatsBundles.imagePreloadEvent(-1, upgradeInfo.iconUrl, 0), 1);
                }
            });
            sdkInstance.load(context, upgradeInfo.bannerUrl, new ImageCache.LoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    NeptuneReporter.reportIfAllowed(67305333, StatsBundles.imagePreloadEvent(-1, upgradeInfo.bannerUrl, 1), 1);
                }

                @Override
                public void onError(String str) {
                    NeptuneReporter.reportIfAllowed(67305333, StatsBundles.imagePreloadEvent(-1, upgradeInfo.bannerUrl, 0), 1);
                }
            });
        }
    }

    public static void register(Context context) {
        if (SdkFacade.isDebugMode()) {
            // In debug mode the lock file is deleted at registration, so an earlier lock file does
            // not carry over.
            new File(context.getFilesDir(), "adr").delete();
        }
        IntentFilter intentFilter = new IntentFilter("org.neptune.act.APUP");
        intentFilter.addAction("org.neptune.act.mainactivity.start");
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_SUCCESS(context.getPackageName()));
        ReceiverRegistry.register(context, new AppActionReceiver(), intentFilter, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if ("org.neptune.act.APUP".equals(action) || "org.neptune.act.mainactivity.start".equals(action) || DownloadManager.ACTION_DOWNLOAD_SUCCESS(context.getPackageName()).equals(action)) {
            if (this.mainHandler == null) {
                this.mainHandler = new Handler(Looper.getMainLooper());
            }
            File filesDirOrNull = context.getFilesDir();
            if (filesDirOrNull != null) {
                // Lock file "adr" in the files directory, the same name register deletes. If the
                // lock is not acquired, the broadcast is dropped and only the streams are closed.
                FileLocker fileLocker = new FileLocker(context, filesDirOrNull.getAbsolutePath(), "adr");
                if (fileLocker.tryAcquire()) {
                    handleIntent(context, intent);
                    fileLocker.destroy();
                    return;
                }
                fileLocker.closeStreams();
            }
        }
    }
}
