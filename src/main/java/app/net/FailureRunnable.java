package app.net;

import java.io.IOException;

/**
 * Delivers a transport failure to the request callback as code -4113, followed by onFinish.
 * ResponseCallback posts it to the main-looper handler when OkHttp reports a failure on another
 * thread.
 */
public class FailureRunnable implements Runnable {
    public final ResponseCallback responseCallback;
    public final IOException exception;
    public FailureRunnable(ResponseCallback responseCallback, IOException exception) {
        this.responseCallback = responseCallback;
        this.exception = exception;
    }

    @Override
    public void run() {
        // The engine's request is read when this runs, not when it was posted, so a request built
        // by newRequest in the meantime receives this error.
        if (responseCallback.engine.request.callback != null) {
            responseCallback.engine.request.callback.onError(-4113, exception.getMessage());
            responseCallback.engine.request.callback.onFinish();
        }
    }
}
