/*
 * Pairs the install-permission check with the prompt that asks for it. needsInstallPermission is
 * true when CompatHelper reports no permission, and launchInstallFlow then opens
 * PromptDialogActivity with the given config.
 */
package app.install;

import android.content.Context;

import app.config.ActionConfig;
import app.prompt.PromptDialogActivity;

/** Leads the user to allow installs from this app before the APK is opened. */
public abstract class InstallGuide {

    public static boolean needsInstallPermission(Context context) {
        return !CompatHelper.canInstallUnknownApps(context);
    }

    public static void launchInstallFlow(Context context, ActionConfig config) {
        PromptDialogActivity.start(context, config);
    }
}
