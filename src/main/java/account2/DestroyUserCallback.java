/*
 * Forwards the result of account deletion to an event channel. Each callback becomes a map sent
 * through AccountMapper.successAsync. DestroyUserHandler hands this callback to
 * AccountManager.deregister, and the success result is cast to BindInfoParser, the type
 * LoginRequester.deregister's callback is declared with.
 */
package account2;

import android.util.ArrayMap;
import app.profile.BindInfoParser;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import java.util.Map;
import kotlin.Unit;
import pandora.account.AccountMapper;

/**
 * Reports destroy-user progress under logoutResultProtocolCode: 100 start, 101 finish, 102 success, 103
 * error. Only the finish event closes the stream.
 */
public final class DestroyUserCallback implements LoginCallback {

    private final EventSink events;

    public DestroyUserCallback(EventSink events) {
        this.events = events;
    }

    @Override
    public void onStart() {
        Map msg = new ArrayMap();
        msg.put("logoutResultProtocolCode", 100);
        AccountMapper.successAsync(events, msg);
    }

    @Override
    public void onFinish() {
        Map msg = new ArrayMap();
        msg.put("logoutResultProtocolCode", 101);
        // End of stream is sent once the finish event is delivered, so listeners see 101 before
        // the stream closes.
        AccountMapper.successAsync(events, msg).continueWith(t -> {
            events.endOfStream();
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onSuccess(Object o) {
        // A result that is not a BindInfoParser throws ClassCastException. Its contents are not
        // sent.
        this.notifyLogoutSuccess((BindInfoParser) o);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        // Failures use successAsync like the other events; only code 103 and the two error fields
        // mark them. The stream stays open until onFinish.
        Map msg = new ArrayMap();
        msg.put("logoutResultProtocolCode", 103);
        msg.put("errCode", errCode);
        msg.put("errMsg", errMsg);
        AccountMapper.successAsync(events, msg);
    }

    public void notifyLogoutSuccess(BindInfoParser info) {
        Map msg = new ArrayMap();
        msg.put("logoutResultProtocolCode", 102);
        AccountMapper.successAsync(events, msg);
    }
}
