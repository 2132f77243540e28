package app.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import sdk.core.Sdk;

/**
 * Receives OkHttp's result for the engine's current request and decodes the body to a string. If a
 * parser is set, it parses that string, then hands success or error to the request callback on the
 * main thread. When called on another thread, it posts a SuccessRunnable or FailureRunnable
 * through the engine's lazily created main-looper handler. Each outcome also sends the same report
 * event with the URL and a result text.
 */
public class ResponseCallback implements Callback {
    public String body;
    public final OkHttpEngine engine;
    public ResponseCallback(OkHttpEngine engine) {
        this.engine = engine;
        body = null;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Already on the main thread, the callback is invoked directly rather than posted.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (engine.request.callback != null) {
                engine.request.callback.onError(-4113, e.getMessage());
                engine.request.callback.onFinish();
            }
        } else {
            if (engine.handler == null) {
                engine.handler = new Handler(Looper.getMainLooper());
            }
            engine.handler.post(new FailureRunnable(this, e));
        }

        if (Sdk.getReporter() != null) {
            Bundle bundle = new Bundle();
            // The report is sent on OkHttp's thread, independent of whether delivery was direct or
            // posted.
            bundle.putString("url_s", engine.request.url);
            bundle.putString("result_code_s", e.getMessage());
            Sdk.getReporter().report(67244149, bundle);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // A completed response resets the engine's retry budget. Failures leave it unchanged, so a
        // later timed-out call may get fewer retries.
        engine.retryCount.set(0);
        ResponseBody body = response.body();
        MediaType contentType = body.contentType();
        // The charset is taken from Content-Type and falls back to the engine's UTF-8. For
        // example, "text/plain; charset=GBK" decodes as GBK, while "application/json" with no
        // charset decodes as UTF-8.
        Charset charset = OkHttpEngine.getCharset(engine);
        if (contentType != null) {
            try {
                charset = contentType.charset(OkHttpEngine.getCharset(engine));
            } catch (Exception ignore) {
            }
        }
        try {
            // bytes() reads the whole body into memory. A read or decode failure reports -4113 at
            // once on this thread, not posted, and the success report is skipped.
            this.body = new String(body.bytes(), charset.name());
        } catch (Exception e) {
            if (engine.request.callback != null) {
                engine.request.callback.onError(-4113, e.getMessage());
                engine.request.callback.onFinish();
            }
            return;
        }
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (engine.request.callback != null) {
                try {
                    // The parser is always called with sync false here. Without a parser, the
                    // decoded string itself is passed to onSuccess.
                    engine.request.callback.onSuccess(engine.request.parser == null ? this.body : engine
                            .request.parser.parse(false, this.body));
                } catch (ApiException e1) {
                    engine.request.callback.onError(e1.getCode(), e1.getMessage());
                }
                engine.request.callback.onFinish();
            }
        } else {
            if (engine.handler == null) {
                engine.handler = new Handler(Looper.getMainLooper());
            }
            // The decoded text travels in this.body, which SuccessRunnable reads when the handler
            // runs it.
            engine.handler.post(new SuccessRunnable(this));
        }

        if (Sdk.getReporter() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("url_s", engine.request.url);
            bundle.putString("result_code_s", "success");
            Sdk.getReporter().report(67244149, bundle);
        }
    }
}
