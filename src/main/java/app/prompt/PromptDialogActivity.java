package app.prompt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.vector.adkga;

import app.config.ActionConfig;
import app.core.SdkFacade;
import app.download.ApkInstaller;
import app.download.NeptuneReporter;
import app.download.StatsBundles;
import app.install.CompatHelper;
import app.install.UnknownSourcesDialog;
import app.upgrade.UpgradeSettings;

/**
 * Shows the unknown-sources guide dialog. After it closes, it polls whether this app may install
 * unknown apps.
 */
public abstract class PromptDialogActivity extends Activity {
    public ActionConfig config;
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // For message 1, arg1 holds the checks left. onCreate starts at 30, so there are at
            // most 30 checks about one second apart.
            if (message.what ==  1) {
                boolean canInstall = CompatHelper.canInstallUnknownApps(PromptDialogActivity.this);
                // Once the guide is enabled and the permission is granted, the install runs and
                // success is reported. No further message is sent, which ends the polling.
                if (UpgradeSettings.isGuideEnabled() && canInstall) {
                    if (getInfo(PromptDialogActivity.this) != null) {
                        ApkInstaller.installIfReady(SdkFacade.getContext(), getInfo(PromptDialogActivity.this), false);
                        NeptuneReporter.reportChecked(67305333, StatsBundles.actionEvent("guide_ni_succ", getInfo(PromptDialogActivity.this).packageName), true);
                    }
                    return;
                }
                // Poll once per second until the countdown in arg1 runs out.
                int remaining = message.arg1 - 1;
                if (remaining > 0) {
                    getHandler(PromptDialogActivity.this).sendMessageDelayed(getHandler(PromptDialogActivity.this).obtainMessage(1, remaining, 0), 1000);
                }
            }
        }
    };

     public static ActionConfig getInfo(PromptDialogActivity activity) {
        return activity.config;
    }

     public static void start(Context context, ActionConfig actionConfig) {
        Intent intent = new Intent();
        intent.setClass(context, adkga.class);
        // A non-Activity context gets an extra flag before the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        actionConfig.applyTo(intent);
        context.startActivity(intent);
    }

     public static Handler getHandler(PromptDialogActivity activity) {
        return activity.handler;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (intent != null) {
            this.config = ActionConfig.fromIntent(intent);
        }
        Dialog unknownSourcesDialog = new UnknownSourcesDialog(this);
        unknownSourcesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // The handler is a field posting to the main thread, so the polling started next
                // continues after finish.
                PromptDialogActivity.this.finish();

                PromptDialogActivity.getHandler(PromptDialogActivity.this).sendMessage(PromptDialogActivity.getHandler(PromptDialogActivity.this).obtainMessage(1, 30, 0));
            }
        });
        unknownSourcesDialog.show();

        Window window = unknownSourcesDialog.getWindow();

        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            // -2 is wrap-content height, and the width is set to the full display width.
            attributes.height = -2;
            attributes.width = defaultDisplay.getWidth();
            window.setAttributes(attributes);
        }
    }
}
