/*
 * Implements the int success listener by sending the received value to the stored channel result
 * as success.
 */
package pandora.callback;

import io.flutter.plugin.common.MethodChannel;

public final class IntSuccessReporter implements SuccessListeners.IntSuccessListener {
    public final MethodChannel.Result result;

    public IntSuccessReporter(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onSuccess(int value) {
        result.success(value);
    }
}
