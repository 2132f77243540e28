/*
 * Presents a valid offer: style 1 launches the prompt screen, and any other style posts a
 * notification and reports a show event. Either way the show is recorded through ShownRecord. The
 * notification's tap intent is chosen by the kind of offer, and its tap and delete intents carry
 * the same showId as the show report, so later reports can be tied to this show.
 */
package app.upgrade;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.telvano.aistran.R;

import app.config.ActionConfig;
import app.download.NeptuneReporter;
import app.download.StatsBundles;
import app.prompt.NotificationActions;
import app.prompt.PromptActivity;
import util.Labels;

/**
 * Shows an offer: style 1 on the prompt screen, otherwise as a notification whose tap runs the
 * offer's action through NotificationActions and whose dismissal reports a cancel.
 */
public class UpgradeTask {
    public static final String CHANNEL_ID = "upgrade";
    /**
     * A fixed id, so each new offer notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 0x5570;

    public final Context context;
    public final String source;

    public UpgradeTask(Context context, String source) {
        this.context = context;
        this.source = source;
    }

    public void execute(ActionConfig config) {
        if (config == null || !config.isValid()) {
            return;
        }
        // The current time serves as the id passed into every pending intent and report for this
        // show.
        long showId = System.currentTimeMillis();
        if (config.style == 1) {
            PromptActivity.launch(context, config, source);
        } else {
            showNotification(config, showId);
            NeptuneReporter.reportChecked(67305333, StatsBundles.showEvent(showId, source, "notify"), true);
        }
        // Runs for both styles. A notification skipped because no NotificationManager was found
        // still counts as shown.
        ShownRecord.markShown(context);
    }

    public final void showNotification(ActionConfig config, long showId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        PendingIntent click;
        if (config.isStore()) {
            // Store offers use the gin intent when the settings have no name and the oin intent
            // otherwise. Deep links and web views share the dp intent, and everything else uses
            // the in intent.
            click = TextUtils.isEmpty(UpgradeReceiver.getInstance().getSettings().getName())
                    ? NotificationActions.createGinPendingIntent(context, config, showId, source)
                    : NotificationActions.createOinPendingIntent(context, config, showId, source);
        } else if (config.isDeepLink() || config.isWebView()) {
            click = NotificationActions.createDpPendingIntent(context, config, showId, source);
        } else {
            click = NotificationActions.createInPendingIntent(context, config, showId, source);
        }
        Notification.Builder builder;
        // From API 26 a channel is required. Creating a channel that already exists again keeps
        // the user's settings for it.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notify_channel_upgrade), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // An empty notifyTitle falls back to the label from Labels; notifyText is used as given.
        CharSequence title = TextUtils.isEmpty(config.notifyTitle) ? Labels.getLabel(context, config.name, config) : config.notifyTitle;
        // Auto-cancel removes the notification when tapped. The delete intent fires only when the
        // user dismisses it, so a dismissal can be reported separately from a tap.
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(config.notifyText)
                .setAutoCancel(true)
                .setContentIntent(click)
                .setDeleteIntent(NotificationActions.createRnoPendingIntent(context, config, showId, source));
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
