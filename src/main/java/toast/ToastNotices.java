/*
 * Each scheduled entry point falls back to a built-in toast only when the upgrade settings'
 * handler returns false. Notices, warnings and errors use a fixed string resource, while
 * presentations use a DefaultToast. The application context is captured before scheduling, so the
 * task references it and not the caller's context.
 */
package toast;

import android.content.Context;
import android.widget.Toast;

import com.telvano.aistran.R;

import app.config.ActionConfig;

import java.util.concurrent.Callable;

import app.upgrade.UpgradeReceiver;

import util.Tasks;

/**
 * Static entry points. All except showMessage run on Tasks and first offer the event to the upgrade
 * settings.
 */
public abstract class ToastNotices {

    public static void showNotice(final Context context) {
        final Context appContext = context.getApplicationContext();
        Tasks.run(new Callable() {
            @Override
            public Object call() {
                // True means the settings handled the notice themselves, and no toast is shown.
                if (UpgradeReceiver.getInstance().getSettings().handleNotice(appContext)) {
                    return null;
                }
                ToastNotices.showMessage(appContext, appContext.getString(R.string.toast_msg_tapping_notice));
                return null;
            }
        });
    }

    public static void showWarning(final Context context, final ActionConfig extra) {
        final Context appContext = context.getApplicationContext();
        Tasks.run(new Callable() {
            @Override
            public Object call() {
                // Same pattern as showNotice, but the action config is also passed to the
                // settings.
                if (UpgradeReceiver.getInstance().getSettings().handleWarning(appContext, extra)) {
                    return null;
                }
                ToastNotices.showMessage(appContext, appContext.getString(R.string.toast_msg_tapping_warning));
                return null;
            }
        });
    }

    public static void showMessage(Context context, String message) {
        // 1 is Toast.LENGTH_LONG; this runs on the calling thread, unlike the scheduled entry
        // points.
        Toast.makeText(context, message, 1).show();
    }

    public static void showPresentation(final Context context, final ActionConfig extra) {
        final Context appContext = context.getApplicationContext();
        Tasks.run(new Callable() {
            @Override
            public Object call() {
                if (UpgradeReceiver.getInstance().getSettings().handlePresentation(appContext, extra)) {
                    return null;
                }
                // Goes through ToastPresenter.run, so any earlier presenter toast is cancelled
                // first.
                new DefaultToast().run(appContext, extra);
                return null;
            }
        });
    }

    public static void showError(final Context context, final ActionConfig extra) {
        final Context appContext = context.getApplicationContext();
        Tasks.run(new Callable() {
            @Override
            public Object call() {
                // A settings result of false leads to the generic data-error message.
                if (UpgradeReceiver.getInstance().getSettings().handleError(appContext, extra)) {
                    return null;
                }
                ToastNotices.showMessage(appContext, appContext.getString(R.string.toast_msg_data_error));
                return null;
            }
        });
    }

}
