package app.prompt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.ads.AdSourceConfig;
import app.config.ActionConfig;
import app.dialog.PromptDialogs;
import app.install2.ApkInstaller;
import app.link.UriLauncher;
import app.store.FallbackHandler;
import app.store.InstallChecker;
import app.tracking.AdTracker;
import app.update.ResultHandler;
import app.upgrade.UpgradeReceiver;

import com.vector.adkaw;

import java.lang.ref.WeakReference;

/**
 * Hosts the upgrade prompt dialog. Callbacks, the last launch time and the source are static, so
 * every instance and launch shares them.
 */
public abstract class PromptActivity extends Activity {
    public ActionConfig config;
    public Dialog dialog;
    public FinishHandler handler;
    public static ResultHandler mainCallback ;
    public static ResultHandler showCallback;
    public static long lastLaunchTime = 0;
    public static String currentSource = null;

    /**
     * Finishes the activity on any message. It holds the activity only weakly, so a pending
     * message does not keep a destroyed activity alive.
     */
    public static class FinishHandler extends Handler{
        public WeakReference<Activity> activityRef;

        public FinishHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            Activity activity = this.activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.finish();
            }
        }
    }

     public static void setSource(String source) {
        currentSource = source;
    }

     public static ActionConfig getInfo(PromptActivity activity) {
        return activity.config;
    }

     public static String getSource() {
        return currentSource;
    }

     public static FinishHandler getHandler(PromptActivity activity) {
        return activity.handler;
    }

    public static void launch(Context context, ActionConfig actionConfig, String source) {
        launchWithCallbacks(context, actionConfig, source, null, null);
    }

    /**
     * Synchronized because it reads and writes the static launch time and callbacks. Any source
     * other than "manual" counts as automatic.
     */
    public synchronized static void launchWithCallbacks(Context context, ActionConfig actionConfig, String source, ResultHandler main, ResultHandler secondary) {
        long currentTimeMillis;
        long elapsed;
        if (!"manual".equals(source)) {
            // An automatic launch needs auto-show on the config, or the settings enabled for
            // this context.
            if (!actionConfig.isAutoShow() && !UpgradeReceiver.getInstance().getSettings().isEnabled(context)) {
                return;
            }
            // Automatic launches are throttled to at most one per minute.
            currentTimeMillis = System.currentTimeMillis();
            elapsed = currentTimeMillis - lastLaunchTime;
            // A negative gap means the clock went backwards, and it counts as expired so launches
            // are not blocked. Example: a last launch at 100000 ms and now at 130000 ms gives
            // 30000, which is rejected.
            if (elapsed < 0 || elapsed > 60000) {
                lastLaunchTime = currentTimeMillis;
            } else {
                return;
            }
        }
        Intent intent = new Intent();
        intent.setClass(context, adkaw.class);
        actionConfig.applyTo(intent);
        intent.putExtra("extra_source", source);
        // Starting from a non-Activity context uses a different flag set than starting from an
        // Activity.
        if (!(context instanceof Activity)) {
            intent.setFlags(335609856);
        } else {
            intent.setFlags(67174400);
        }
        // The callbacks are stored before the start because the started activity reads them in
        // showPrompt. A null callback lets it build a default.
        PromptActivity.mainCallback = main;
        PromptActivity.showCallback = secondary;
        context.startActivity(intent);
    }

    /**
     * Unless a caller supplied a primary action, picks one from the config: the store, an APK
     * install, or a deep link with APK install as fallback. setSource records the route taken.
     */
    public final void showPrompt() {
        final ActionConfig actionConfig = this.config;

        if (mainCallback == null) {
            String stringExtra = getIntent().getStringExtra("extra_source");

            if (InstallChecker.isStoreRequired(this, actionConfig)) {
                AdSourceConfig adSourceConfig = UpgradeReceiver.getInstance().getSettings();
                String siteUrl = adSourceConfig.getName();

                // With an empty site name or no browser, the store route uses FallbackHandler
                // instead of a URI launch.
                if (TextUtils.isEmpty(siteUrl)|| !InstallChecker.isBrowserAvailable(this)) {
                    mainCallback = new FallbackHandler(actionConfig, stringExtra);
                    setSource("gp");
                } else {
                    mainCallback = new UriLauncher(siteUrl, actionConfig, stringExtra);
                    setSource("web");
                }
            } else if (actionConfig == null || !actionConfig.isDeepLink()) {
                mainCallback = new ApkInstaller(actionConfig, true, stringExtra);
                setSource("apk");
            } else {
                mainCallback = new ResultHandler() {
                    @Override
                    public boolean handle(Object obj) {
                        return handleDeepLink((Context) obj);
                    }

                    public boolean handleDeepLink(Context context) {
                        boolean installed = UpgradeReceiver.getInstance().tryInstallSilently(context, actionConfig);
                        setSource("dp");
                        if (!installed) {
                            new ApkInstaller(actionConfig, false, stringExtra).install(context);
                            setSource("apk");
                        }
                        return true;
                    }
                };
            }
        }

        // Clears the old dialog's dismiss listener first, so replacing the dialog does not
        // schedule this activity to finish.
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.setOnDismissListener(null);
            this.dialog.dismiss();
        }

        if (showCallback == null) {
            showCallback = new ResultHandler() {
                @Override
                public boolean handle(Object obj) {
                    return onSecondary((Context) obj);
                }

                public boolean onSecondary(Context context) {
                    AdTracker.trackAction(context, getInfo(PromptActivity.this));
                    return true;
                }
            };
        }

        String stringExtra = getIntent().getStringExtra("extra_source");
        this.dialog = PromptDialogs.create(this, this.config, stringExtra, mainCallback, showCallback);
        // Dismissing the dialog finishes the activity 300 ms later through the handler. After
        // onDestroy the handler is null, so a late dismiss does nothing.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (getHandler(PromptActivity.this) != null) {
                    getHandler(PromptActivity.this).sendEmptyMessageDelayed(0, 300);
                }
            }
        });

        // The show is tracked only when auto-show is off.
        if (actionConfig != null && !actionConfig.isAutoShow()) {
            AdTracker.trackShow(this, actionConfig);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.config = ActionConfig.fromIntent(getIntent());
        this.handler = new FinishHandler(this);
        showPrompt();
    }

    @Override
    public void onDestroy() {
        // Clears the static callbacks so the next launch does not reuse ones bound to this
        // activity.
        mainCallback = null;
        showCallback = null;
        super.onDestroy();
        if (this.handler != null) {
            // Drops any pending finish message before the handler is released.
            this.handler.removeMessages(0);
            this.handler = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            ActionConfig fromIntent = ActionConfig.fromIntent(intent);

            // An intent without a readable config leaves the current prompt in place.
            if (fromIntent != null) {
                this.config = fromIntent;
                showPrompt();
            }
        }
    }
}
