/*
 * Builds a long-duration custom toast from the layout_toast layout, filling its title and message
 * from string resources formatted with a label for the action config.
 */
package toast;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telvano.aistran.R;

import app.config.ActionConfig;

import util.Labels;

public class DefaultToast extends ToastPresenter {

    @Override
    public Toast createToast(Context context, ActionConfig extra) {
        Toast toast = new Toast(context);
        View content = View.inflate(context, R.layout.layout_toast, null);
        TextView titleView = (TextView) content
                .findViewById(R.id.txtToastTitle);
        TextView messageView = (TextView) content
                .findViewById(R.id.txtToastMessage);
        // One label fills both format strings; extra must not be null, because extra.name is read
        // directly.
        CharSequence label = Labels.getLabel(context, extra.name, extra);
        Object[] objs = new Object[1];
        objs[0] = label;
        titleView.setText(context.getString(R.string.toast_title, objs));
        objs = new Object[1];
        objs[0] = label;
        messageView.setText(context.getString(R.string.toast_message, objs));
        toast.setView(content);
        toast.setDuration(Toast.LENGTH_LONG);
        return toast;
    }

}
