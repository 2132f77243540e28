package app.prompt;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.config.ActionConfig;
import app.device.BitSwapper;
import app.device.DownloadBroadcasts;
import app.download.NeptuneReporter;
import app.download.StatsBundles;
import app.download2.DownloadController;
import app.install2.ApkInstaller;
import app.link.UriLauncher;
import app.store.FallbackHandler;
import app.store.InstallChecker;
import app.upgrade.UpgradeReceiver;

import java.io.File;

/**
 * Builds and handles notification button broadcasts. Each action name is this package's name plus
 * a fixed suffix, so creating and dispatching agree only within the same package.
 */
public class NotificationActions {
    // 解密字段
    public static final byte[] ENCODED_BYTES =new byte[]{-106, -26, 55, 71, 22, -58, -58};


    public final void reportNotifyEvent(Context context, Intent intent, String category, String action, int ok, ActionConfig actionConfig) {
        String channel ;
        String url;

        File file;

        // Any failure while looking up the downloaded file counts as no file.
        try {
            file = DownloadController.getInstance(context).getDownloadFileOrNull(actionConfig.packageName);
        } catch (Exception unused) {
            file = null;
        }

        // The first matching type sets the channel, in this order: store, web view, deep link, app
        // install or link based, then unknown.
        if (actionConfig.isStore()) {
            channel = InstallChecker.isBrowserAvailable(context) ? "official" : "gp";
            url = actionConfig.url;
        } else if (actionConfig.isWebView()) {
            channel = "webview";
            url = actionConfig.url;
        } else if (actionConfig.isDeepLink()) {
            channel = "dp";
            url = actionConfig.url;
        } else if (actionConfig.isAppInstall() || actionConfig.isLinkBased()) {
            // Install-type clicks use the decoded label, prefixed "non_" when downloading is not
            // allowed.
            channel = DownloadBroadcasts.isDownloadAllowed(context) ? BitSwapper.decodeToString(ENCODED_BYTES) : "non_" + BitSwapper.decodeToString(ENCODED_BYTES);
            // When a downloaded file exists, its path is reported in place of the URL.
            if (file != null) {
                url = file.getAbsolutePath();
            } else {
                url = actionConfig.url;
            }
        } else {
            channel = "unknown";
            if (file != null) {
                url = file.getAbsolutePath();
            } else {
                url = actionConfig.url;
            }
        }

        String source = intent.getStringExtra("extra_source");
        int status = actionConfig.getStatus(context);
        // The show id is -1 when the intent carries none.
        NeptuneReporter.reportChecked(67305333, StatsBundles.clickEvent(intent.getLongExtra("extra_show_id", -1), source, channel, category, action, ok, url, actionConfig.versionCode, actionConfig.packageName, status), true);
    }

    public final void reportCancelEvent(Context context, Intent intent) {
        ActionConfig fromIntent = ActionConfig.fromIntent(intent);
        if (fromIntent == null) {
            return;
        }
        reportNotifyEvent(context, intent, "notify", "cancel", 1, fromIntent);
    }


    public final void handleNotifyIntent(Context context, Intent intent) {
        String action = intent.getAction();
        ActionConfig config = ActionConfig.fromIntent(intent);
        if (config == null) {
            return;
        }
        UpgradeReceiver.getInstance().getSettings().getConfigOptions();

        String source = intent.getStringExtra("extra_source");
        long showId = intent.getLongExtra("extra_show_id", -1);

        // The install action reports its own result. The other three report a click with the
        // decoded label as the click action.
        if (inActionName(context.getPackageName()).equals(action)) {
            boolean install = new ApkInstaller(config, false, source).install(context);
            reportNotifyEvent(context, intent, "notify", "install", install ? 1 : 0, config);
        } else {
            String channel;
            int versionCode;
            int status;
            String url;
            int result;

            if (dpActionName(context.getPackageName()).equals(action)) {
                UpgradeReceiver.getInstance().tryInstallSilently(context, config);
                channel = config.isWebView() ? "webview" : "dp";
                url = config.url;
                result = 1;
                String clickAction = BitSwapper.decodeToString(ENCODED_BYTES);
                versionCode = config.versionCode;
                status = config.getStatus(context);

                // A deep-link click always reports result 1, whatever the silent install attempt
                // returned.
                NeptuneReporter.reportChecked(67305333, StatsBundles.clickEvent(showId, source, channel, "notify", clickAction, result, url, versionCode, config.packageName, status), true);
                return;
            }

            if (ginActionName(context.getPackageName()).equals(action)) {
                boolean openStore = new FallbackHandler(config, source).openStore(context);
                channel = "gp";
                url = config.url;
                result = openStore ? 1 : 0;
                String clickAction = BitSwapper.decodeToString(ENCODED_BYTES);
                versionCode = config.versionCode;
                status = config.getStatus(context);
                NeptuneReporter.reportChecked(67305333, StatsBundles.clickEvent(showId, source, channel, "notify", clickAction, result, url, versionCode, config.packageName, status), true);
                return;
            }

            if (oinActionName(context.getPackageName()).equals(action)) {
                channel = "official";
                // The URL comes from the settings' site name, not from the action config.
                url = UpgradeReceiver.getInstance().getSettings().getName();
                result = new UriLauncher(url, config, source).openWithFallback(context) ? 1 : 0;
                String clickAction = BitSwapper.decodeToString(ENCODED_BYTES);
                versionCode = config.versionCode;
                status = config.getStatus(context);

                NeptuneReporter.reportChecked(67305333, StatsBundles.clickEvent(showId, source, channel, "notify", clickAction, result, url, versionCode, config.packageName, status), true);
            }
        }
    }

    public void dispatch(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (action == null) {
            return;
        }

        // Only the four click actions and the cancel action are handled; any other action is
        // ignored.
        if (inActionName(context.getPackageName()).equals(action)
                || dpActionName(context.getPackageName()).equals(action)
                || ginActionName(context.getPackageName()).equals(action)
                || oinActionName(context.getPackageName()).equals(action)) {
            handleNotifyIntent(context, intent);
            return;
        }

        if (rnoActionName(context.getPackageName()).equals(action)) {
            reportCancelEvent(context, intent);
        }
    }

    /**
     * Request codes are per action (in 1, dp 2, gin 3, oin 4, rno 5) and package, so notifications
     * for two packages keep their own intents.
     */
    public static PendingIntent createRnoPendingIntent(Context context, ActionConfig actionConfig, long showId, String source) {
        return createPendingIntent(context, rnoActionName(context.getPackageName()), 5, actionConfig, showId, source);
    }

    public static PendingIntent createInPendingIntent(Context context, ActionConfig actionConfig, long showId, String source) {
        return createPendingIntent(context, inActionName(context.getPackageName()), 1, actionConfig, showId, source);
    }

    public static PendingIntent createOinPendingIntent(Context context, ActionConfig actionConfig, long showId, String source) {
        return createPendingIntent(context, oinActionName(context.getPackageName()), 4, actionConfig, showId, source);
    }

    public static PendingIntent createDpPendingIntent(Context context, ActionConfig actionConfig, long showId, String source) {
        return createPendingIntent(context, dpActionName(context.getPackageName()), 2, actionConfig, showId, source);
    }

    public static PendingIntent createGinPendingIntent(Context context, ActionConfig actionConfig, long showId, String source) {
        return createPendingIntent(context, ginActionName(context.getPackageName()), 3, actionConfig, showId, source);
    }

    public static PendingIntent createPendingIntent(Context context, String action, int requestCode, ActionConfig actionConfig, long showId, String source) {
        Intent intent = new Intent(action);
        actionConfig.applyTo(intent);
        intent.putExtra("extra_show_id", showId);
        intent.putExtra("extra_source", source);
        // Setting the package limits delivery of the broadcast to this app.
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, java.util.Objects.hash(requestCode, actionConfig.packageName), intent, 201326592);
    }

    public static final String inActionName(String packageName) {
        StringBuilder sb = new StringBuilder();
        sb.append(packageName);
        sb.append(".vector.in");
        return sb.toString();
    }


    public static final String oinActionName(String packageName) {
        StringBuilder sb = new StringBuilder();
        sb.append(packageName);
        sb.append(".vector.oin");
        return sb.toString();
    }


    public static final String ginActionName(String packageName) {
        StringBuilder sb = new StringBuilder();
        sb.append(packageName);
        sb.append(".vector.gin");
        return sb.toString();
    }

    public static final String dpActionName(String packageName) {
        StringBuilder sb = new StringBuilder();
        sb.append(packageName);
        sb.append(".vector.dp");
        return sb.toString();
    }


    public static final String rnoActionName(String packageName) {
        StringBuilder sb = new StringBuilder();
        sb.append(packageName);
        sb.append(".vector.rno");
        return sb.toString();
    }

}
