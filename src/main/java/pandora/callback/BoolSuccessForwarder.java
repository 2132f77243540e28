/*
 * Passes each boolean a success listener receives straight to a Flutter method-channel result as
 * its success value.
 */
package pandora.callback;

import io.flutter.plugin.common.MethodChannel;

public final class BoolSuccessForwarder implements SuccessListeners.BoolSuccessListener {
    public final MethodChannel.Result result;

    public BoolSuccessForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public final void onSuccess(boolean value) {
        result.success(value);
    }
}
