/*
 * Builds and shows one prompt dialog at a time and keeps weak references to it and its progress
 * panel in static fields. showProgress, called later, can then update or close the dialog without
 * keeping the activity alive. create fills the views from ActionConfig, falling back to layout
 * defaults when it is null, and resets lastProgress. showProgress records each percent even when
 * no dialog is open.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvano.aistran.R;

import java.lang.ref.WeakReference;

import app.config.ActionConfig;
import app.download.ImageLoader;
import app.prompt.PromptActivity;
import app.update.ResultHandler;
import app.upgrade.UpgradeReceiver;
import util.Labels;

/**
 * The upgrade prompt dialog (layout_prompt_dialog): the offer's image, title and text, an update
 * button that runs the main action and then the secondary one, a later button, and the download
 * progress that UnDisplayUtils reports (its end closes the prompt).
 */
public abstract class PromptDialogs {
    /**
     * Weak references let a dismissed dialog and its activity be collected. get() then returns
     * null, and showProgress only records the percent.
     */
    public static WeakReference<View> progressView = new WeakReference<>(null);
    public static WeakReference<Dialog> currentDialog = new WeakReference<>(null);
    /**
     * Holds the last percent passed to showProgress, or -1 after create. A negative value also
     * means the panel is hidden.
     */
    public static volatile int lastProgress = -1;

    public static Dialog create(final Activity activity, final ActionConfig config, String source,
                                final ResultHandler main, final ResultHandler secondary) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.layout_prompt_dialog);
        // With no config, an empty label is inserted into prompt_title.
        CharSequence label = config != null ? Labels.getLabel(activity, config.name, config) : "";
        ((TextView) dialog.findViewById(R.id.txtPromptTitle)).setText(activity.getString(R.string.prompt_title, label));
        TextView text = (TextView) dialog.findViewById(R.id.txtPromptText);
        text.setText(config != null ? config.text : null);
        TextView update = (TextView) dialog.findViewById(R.id.btnPromptUpdate);
        // The layout's button text stays when the config gives none.
        if (config != null && !TextUtils.isEmpty(config.button)) {
            update.setText(config.button);
        }
        ImageView image = (ImageView) dialog.findViewById(R.id.imgPromptBanner);
        // The banner URL takes precedence over the image URL. If both are empty, the image view is
        // hidden rather than left blank.
        String imageUrl = config == null ? null : !TextUtils.isEmpty(config.bannerUrl) ? config.bannerUrl : config.imageUrl;
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader loader = UpgradeReceiver.getInstance().getSettings().imageLoader;
            loader.loadAsync(activity, imageUrl, null, image, -1, -1);
        } else {
            image.setVisibility(View.GONE);
        }
        View progress = dialog.findViewById(R.id.layoutPromptProgress);
        // The progress panel starts hidden. showProgress reveals it on the first non-negative
        // percent.
        progress.setVisibility(View.GONE);
        // Replacing both references makes showProgress target only the newest dialog. An older
        // dialog that is still open gets no further updates.
        progressView = new WeakReference<>(progress);
        currentDialog = new WeakReference<>(dialog);
        lastProgress = -1;
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // main runs before secondary. Either may be null and is then skipped.
                if (main != null) {
                    main.handle(activity);
                }
                if (secondary != null) {
                    secondary.handle(activity);
                }
                // The APK route keeps the prompt open for the download progress; message 250 closes it.
                if (!"apk".equals(PromptActivity.getSource())) {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.btnPromptLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later only closes the dialog; no handler runs.
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /** Shows the download percent on the open prompt; a negative percent hides it. */
    public static void showProgress(int percent) {
        // The percent is recorded before the view check, so it is kept whether or not a dialog
        // exists.
        lastProgress = percent;
        View progress = progressView.get();
        if (progress == null) {
            return;
        }
        // A negative percent closes the whole prompt, not just the panel. isShowing prevents
        // dismissing a dialog that is already closed.
        if (percent < 0) {
            progress.setVisibility(View.GONE);
            Dialog dialog = currentDialog.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }
        // This touches views, so the caller must be on the main thread. For 42, the bar is set to
        // 42 and the text reads "42%".
        progress.setVisibility(View.VISIBLE);
        ((ProgressBar) progress.findViewById(R.id.barPromptProgress)).setProgress(percent);
        ((TextView) progress.findViewById(R.id.txtPromptProgress)).setText(percent + "%");
    }
}
