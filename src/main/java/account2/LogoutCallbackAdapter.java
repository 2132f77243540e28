/*
 * Reports the stages of a logout to one Flutter event sink as maps keyed by
 * logoutResultProtocolCode: 100 at start, 101 at finish, 102 on success and 103 on error with
 * errCode and errMsg. Every map goes through AccountMapper.successAsync, so even errors reach Dart
 * as ordinary events, not stream errors. Only onFinish closes the stream.
 */
package account2;

import android.util.ArrayMap;

import pandora.account.AccountMapper;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import bolts.Task;

public final class LogoutCallbackAdapter implements LoginCallback {
    public final EventChannel.EventSink sink;

    public LogoutCallbackAdapter(EventChannel.EventSink eventSink) {
        this.sink = eventSink;
    }

    @Override
    public void onStart() {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("logoutResultProtocolCode", 100);
        AccountMapper.successAsync(this.sink, map);
    }

    @Override
    public void onFinish() {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("logoutResultProtocolCode", 101);
        // The stream is ended in a continuation, so endOfStream runs only after the 101 send task
        // completes.
        AccountMapper.successAsync(this.sink, map)
            .continueWith(task -> endStreamAfterFinish(this.sink, task));
    }

    public static final Unit endStreamAfterFinish(EventChannel.EventSink eventSink, Task task) {
        eventSink.endOfStream();
        return Unit.INSTANCE;
    }

    @Override
    public void onSuccess(Object logoutResult) {
        // A result that is not a String throws ClassCastException at this cast.
        sendLogoutResult((String) logoutResult);
    }

    public void sendLogoutResult(String result) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("logoutResultProtocolCode", 102);
        AccountMapper.successAsync(this.sink, map);
    }

    @Override
    public void onError(int code, String info) {
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("logoutResultProtocolCode", 103);
        map.put("errCode", code);
        map.put("errMsg", info);
        AccountMapper.successAsync(this.sink, map);
    }
}
