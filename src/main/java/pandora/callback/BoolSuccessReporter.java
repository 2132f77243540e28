/*
 * Implements the boolean success listener by sending the received value to the stored channel
 * result as success.
 */
package pandora.callback;

import io.flutter.plugin.common.MethodChannel;

public final class BoolSuccessReporter implements SuccessListeners.BoolSuccessListener {
    public final MethodChannel.Result result;

    public BoolSuccessReporter(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onSuccess(boolean value) {
        result.success(value);
    }
}
