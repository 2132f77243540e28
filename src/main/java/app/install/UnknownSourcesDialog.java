/*
 * Shows a dialog with the unknown-sources layout whose single button sends the user to the system
 * page for this app's install permission and then closes the dialog.
 */
package app.install;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.telvano.aistran.R;

/** Explains the unknown-sources permission; its button opens the setting for this app. */
public class UnknownSourcesDialog extends Dialog {
    public final Activity activity;

    public UnknownSourcesDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_unknown_sources);
        // The dialog is dismissed after the settings page is started, whether or not that page
        // could be opened.
        findViewById(R.id.btnUnknownSourcesGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
                dismiss();
            }
        });
    }

    public void openSettings() {
        // The package URI points the settings page at this app instead of at the full list of
        // apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            // Where no activity handles the intent, startActivity throws; the exception is
            // swallowed, so the click then only closes the dialog.
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
