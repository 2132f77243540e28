/*
 * Runs the equity status query off the caller's thread when its channel is listened to. onListen
 * builds a CheckEquityCallback for the sink and starts a thread that passes it to
 * RedeemManager.queryHasStatus. onCancel clears the field, and that field is the only link between
 * cancel and the pending thread.
 */
package account2;

import app.core.SdkFacade;
import app.redeem.RedeemManager;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

public final class CheckEquityHandler implements StreamHandler {

    public LoginCallback listener;

    @Override
    public void onListen(Object data, EventSink events) {
        // Set before the thread starts so the thread can read it.
        this.listener = new CheckEquityCallback(events);

        // runs on a new background thread
        ThreadsKt.thread(true, false, null, null, -1, new Function0() {
            @Override
            public Object invoke() {
                // The field is read once into a local. If onCancel has already cleared it, no
                // query starts.
                LoginCallback cb = listener;
                if (cb != null) {
                    RedeemManager.INSTANCE.queryHasStatus(SdkFacade.getContext(), cb);
                }
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void onCancel(Object data) {
        // Once the thread has read the callback, clearing the field does not stop the query
        // already running.
        if (this.listener != null) {
            this.listener = null;
        }
    }
}
