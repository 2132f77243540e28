/*
 * Turns the callbacks of the status query into maps sent through AccountMapper.successAsync. The
 * codes are 100 on start, 101 on finish, 102 on success and 103 on error, and only the error map
 * adds errCode and errMsg. Only onFinish closes the stream, and it does so after its own event is
 * sent.
 */
package account2;

import android.util.ArrayMap;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import java.util.Map;
import kotlin.Unit;
import pandora.account.AccountMapper;

/**
 * Reports the status query with protocolCode 100 to 103. The message passed to success is not
 * included in the event.
 */
public final class CheckEquityCallback implements LoginCallback {

    private final EventSink events;

    public CheckEquityCallback(EventSink events) {
        this.events = events;
    }

    @Override
    public void onStart() {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 100);
        AccountMapper.successAsync(events, msg);
    }

    @Override
    public void onFinish() {
        Map msg = new ArrayMap();
        msg.put("protocolCode", 101);
        // End of stream waits for the finish event to be sent, so 101 arrives before the stream
        // closes.
        AccountMapper.successAsync(events, msg).continueWith(t -> {
            events.endOfStream();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onSuccess(Object o) {
        // A non-String result throws ClassCastException.
        this.notifyHasEquity((String) o);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // Errors go through successAsync like every other event, so the Dart side can tell them
        // apart only by protocolCode 103.
        Map msg = new ArrayMap();
        msg.put("protocolCode", 103);
        msg.put("errCode", errCode);
        msg.put("errMsg", errMsg);
        AccountMapper.successAsync(events, msg);
    }

    public void notifyHasEquity(String msg) {
        Map event = new ArrayMap();
        event.put("protocolCode", 102);
        AccountMapper.successAsync(events, event);
    }
}
