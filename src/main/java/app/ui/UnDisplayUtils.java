/*
 * A Handler on the main looper lets any thread update the prompt's progress by posting messages.
 * handleMessage runs on the UI thread and forwards the value to PromptDialogs.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.dialog.PromptDialogs;

/**
 * The prompt's download progress on the main thread: message 666 carries the percent ("num"),
 * message 250 ends the progress (done or failed).
 */
public abstract class UnDisplayUtils {
    public static final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 666) {
                PromptDialogs.showProgress(msg.getData().getInt("num"));
            } else if (msg.what == 250) {
                // -1 tells showProgress that the progress has ended. Messages with any other code
                // are ignored.
                PromptDialogs.showProgress(-1);
            }
        }
    };
}
