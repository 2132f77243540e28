/*
 * Replaces UpgradeTask's showing step with a prefetch. It skips invalid, store and web-view offers
 * and those with no download address, then queues the APK through DownloadController when the
 * download check passes.
 */
package app.upgrade;

import android.content.Context;
import android.text.TextUtils;

import app.config.ActionConfig;
import app.download2.DownloadController;

/**
 * Fetches the offered APK ahead of the user's choice, for offers that install from a file (APK,
 * link, or a deep link's APK fallback).
 */
public class ConditionalUpgradeTask extends UpgradeTask {

    public ConditionalUpgradeTask(Context context, String source) {
        super(context, source);
    }

    @Override
    public void execute(ActionConfig config) {
        if (config == null || !config.isValid() || config.isStore() || config.isWebView()
                || TextUtils.isEmpty(config.downloadUrl)) {
            return;
        }
        DownloadController controller = DownloadController.getInstance(context);
        // Unlike the base execute, nothing is shown and the offer is not recorded as shown.
        if (controller.checkDownloadable(config.packageName, config.downloadUrl, false, false)) {
            controller.enqueueDownload(config.packageName, source, false);
        }
    }
}
