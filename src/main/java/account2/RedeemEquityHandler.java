/*
 * Redeems the equity code passed in the listen arguments on a new background thread, reporting
 * through a RedeemEquityCallback bound to the listener's sink.
 */
package account2;

import app.core.SdkFacade;
import app.net.SimpleCallback;
import app.redeem.RedeemManager;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import java.util.Map;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

public final class RedeemEquityHandler implements StreamHandler {

    public SimpleCallback callback;

    @Override
    public void onListen(Object data, EventSink events) {
        this.callback = new RedeemEquityCallback(events);

        Object val = null;
        Map params = data instanceof Map ? (Map) data : null;
        if (params != null) {
            val = params.get("equityCode");
        }
        // A missing or non-String value, such as {"equityCode": 42}, becomes the empty string, and
        // redeemCode is still called with it.
        String code = val instanceof String ? (String) val : null;
        if (code == null) {
            code = "";
        }

        // A separate local is needed because code is reassigned above and the anonymous class can
        // only capture effectively final locals.
        String equity = code;
        // runs on a new background thread
        ThreadsKt.thread(true, false, null, null, -1, new Function0() {

            @Override
            public Object invoke() {
                // The field is read when the thread runs, so an onCancel that nulls it first skips
                // redeemCode.
                SimpleCallback cb = callback;
                if (cb != null) {
                    RedeemManager.INSTANCE.redeemCode(SdkFacade.getContext(), equity, cb);
                }
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void onCancel(Object data) {
        if (this.callback != null) {
            this.callback = null;
        }
    }
}
