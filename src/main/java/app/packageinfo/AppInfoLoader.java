/*
 * Combines the stored task record for a package with the installed package's PackageInfo into an
 * ActionConfig, hands it to the upgrade receiver, and returns the config and the record as a pair.
 * The record lookup runs outside the try, but a package that is not installed, a null record or a
 * failure while building or dispatching makes load return null.
 */
package app.packageinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Pair;

import app.config.ActionConfig;
import app.upgrade.UpgradeReceiver;

import task.TaskRecord;
import task.TaskStore;

public abstract class AppInfoLoader {

    public static Pair load(Context context, String packageName) {
        ActionConfig action;
        TaskRecord record = TaskStore.loadTask(context, packageName);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            String signature = TaskStore.computeSignature(record);
            action = new ActionConfig(signature,
                    packageName, record.versionCode,
                    record.versionName, record.flags, record.url,
                    record.md5, record.size, record.mediaUrl,
                    record.title, record.text, record.notifyText,
                    record.imageUrl, record.button, record.action,
                    record.style, record.notifyTitle, record.notifyIntent,
                    record.label, record.icon, record.timestamp, packageInfo);
            UpgradeReceiver.getInstance().dispatchUpgrade(context, action);
            return new Pair<>(action, record);
        } catch (Exception e) {
            return null;
        }
    }
}
