/*
 * Maps the outcome of an equity-code redemption to protocolCode messages on an event sink: 102 on
 * success, 103 with errCode and errMsg on error, both sent through successAsync. No start or
 * finish stages are reported.
 */
package account2;

import android.util.ArrayMap;
import app.net.SimpleCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import java.util.Map;
import pandora.account.AccountMapper;

public final class RedeemEquityCallback extends SimpleCallback {

    private final EventSink events;

    public RedeemEquityCallback(EventSink events) {
        this.events = events;
    }

    @Override
    public void onSuccess(Object o) {
        // The result is cast to String; the message sent carries only code 102, not that string.
        this.notifyRedeemed((String) o);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 103);
        msg.put("errCode", errCode);
        msg.put("errMsg", errMsg);
        AccountMapper.successAsync(events, msg);
    }

    public void notifyRedeemed(String code) {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 102);
        AccountMapper.successAsync(events, msg);
    }
}
