package app.prompt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import app.config.ActionConfig;
import app.core.SdkFacade;
import app.device.PackageInfoUtils;
import app.download.NeptuneReporter;
import app.download.StatsBundles;
import app.receiver.ReceiverRegistry;
import app.upgrade.UpgradeReceiver;
import task.TaskRecord;
import task.TaskStore;

/**
 * Reports an upgrade of a package this app stored a task for, then clears that stored task.
 */
public class PackageAddedReceiver extends BroadcastReceiver {
    public static void register(Context context) {
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        intentFilter.addDataScheme("package");
        ReceiverRegistry.register(context, new PackageAddedReceiver(), intentFilter, true);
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

        if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
            String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;


            // Each check returns early: no stored signature, no stored version code, an installed
            // version older than the stored one, or a stored time more than an hour (3600000 ms)
            // ago.
            if (TextUtils.isEmpty(TaskStore.loadSignature(context, packageName))) {
                return;
            }

            int versionCode = TaskStore.loadVersionCode(context, packageName);
            if (versionCode == Integer.MIN_VALUE) {
                return;
            }

            int versionCodeOf = PackageInfoUtils.getVersionCodeOf(context, packageName);
            if (versionCodeOf < versionCode) {
                return;
            }

            long installTime = TaskStore.loadInstallTime(context, packageName);
            if (System.currentTimeMillis() - installTime > 3600000) {
                return;
            }

            String channel = SdkFacade.getChannel();
            String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);
            NeptuneReporter.reportChecked(67285109, StatsBundles.initEvent("user_upgrade", channel, installerPackageName, 0, versionCodeOf, packageName), false);

            // The installer name may be null, and it is reported as given.
            TaskRecord taskRecord = TaskStore.loadTask(context, packageName);

            // Negative flags skip the dispatch. A failure while reading package info is ignored,
            // and the stored task is cleared either way.
            if (taskRecord.flags > -1) {
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    ActionConfig fromPackageInfo = new ActionConfig(taskRecord, packageInfo);
                    UpgradeReceiver.getInstance().dispatchUpgrade(context, fromPackageInfo);

                } catch (Exception e) {
                }
            }

            TaskStore.clearStore(context, packageName);
        }
    }
}
