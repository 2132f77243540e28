/*
 * Passes each int a success listener receives straight to a Flutter method-channel result as its
 * success value.
 */
package pandora.callback;

import io.flutter.plugin.common.MethodChannel;

public final class IntSuccessForwarder implements SuccessListeners.IntSuccessListener {
    public final MethodChannel.Result result;

    public IntSuccessForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onSuccess(int value) {
        result.success(value);
    }
}
