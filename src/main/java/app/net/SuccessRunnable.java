package app.net;

/**
 * Delivers a decoded body on the main thread. With a parser set, the body is parsed with sync
 * false, and without one the raw string is passed on. An ApiException becomes onError, and
 * onFinish follows either outcome.
 */
public class SuccessRunnable implements Runnable {
    public final ResponseCallback responseCallback;
    public SuccessRunnable(ResponseCallback responseCallback) {
        this.responseCallback = responseCallback;
    }

    @Override
    public void run() {
        // The engine's request and parser are read when this runs, not when it was posted.
        if (responseCallback.engine.request.callback != null) {
            try {
                responseCallback.engine.request.callback.onSuccess(responseCallback.engine.request.parser == null ? responseCallback.body : responseCallback.engine.request.parser.parse(false, responseCallback.body));
            } catch (ApiException e1) {
                responseCallback.engine.request.callback.onError(e1.getCode(), e1.getMessage());
            }
            responseCallback.engine.request.callback.onFinish();
        }
    }
}
