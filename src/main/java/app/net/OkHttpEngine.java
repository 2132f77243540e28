package app.net;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.net.HttpEngine;
import api.LoginCallback;
import api.ResultParser;
import api.RequestBuilder;
import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.network.NetworkUtils;
import sdk.core.Sdk;

/**
 * Sends requests through one OkHttpClient that has fixed timeouts, the custom DNS resolver, the
 * platform hostname verifier and an interceptor. That interceptor runs the current request's
 * app-level interceptors and retries socket timeouts. Callers call newRequest, fill in the
 * returned builder, then call execute. execute either enqueues the call with a ResponseCallback
 * or, when offline, reports and fails the request at once. The interceptor, execute and the
 * callbacks all share the single request field, so a request built before the previous one
 * completes replaces what they read. Enqueued calls are also recorded by URL path in a static map
 * of weak references.
 */
public class OkHttpEngine extends AbstractHttpEngine {

    public OkHttpEngine(Context context) {
        this.context = context.getApplicationContext();
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Reads and writes may take 30 seconds and connecting 10. Socket timeouts from these
        // limits are what the interceptor retries.
        this.client = client.readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .dns(new DnsResolver())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request original = chain.request();
                        // If no request has been built or it has no interceptors, the call passes
                        // through unchanged.
                        if (request == null || request.interceptors == null) {
                            return chain.proceed(original);
                        }
                        try {
                            // Each interceptor sees the request as changed by the ones before it.
                            // A null return keeps the current request.
                            for (app.network.Interceptor interceptor : request.interceptors) {
                                Request changed = (Request) interceptor.onRequest(original);
                                if (changed != null) {
                                    original = changed;
                                }
                            }
                            Response response = chain.proceed(original);
                            for (app.network.Interceptor reader : request.interceptors) {
                                reader.onResponse(response);
                            }
                            // Emptying the shared list means any later pass through this
                            // interceptor for the same request runs no app-level interceptors.
                            request.interceptors.clear();

                            return response;
                        } catch (Exception e) {
                            // 只有超时才重试
                            if (!(e instanceof SocketTimeoutException)) {
                                // intercept may only declare IOException, so other failures are
                                // wrapped.
                                throw e instanceof IOException ? (IOException) e : new IOException(e);
                            }
                            // 重试次数
                            while (retryCount.getAndAdd(1) < 1) {
                                try {
                                    Response response = chain.proceed(original);
                                    for (app.network.Interceptor reader : request.interceptors) {
                                        reader.onResponse(response);
                                    }
                                    request.interceptors.clear();

                                    return response;
                                } catch (Exception e1) {
                                    if (!(e1 instanceof SocketTimeoutException)) {
                                        throw e1 instanceof IOException ? (IOException) e1 : new IOException(e1);
                                    }
                                }
                            }
                            // One more attempt follows the loop with no catch, so its exception
                            // propagates. With a fresh counter, a timed-out call gets two further
                            // attempts. With the counter already at 1 or more, it gets only this
                            // one.
                            Response response = chain.proceed(original);
                            for (app.network.Interceptor reader : request.interceptors) {
                                reader.onResponse(response);
                            }
                            request.interceptors.clear();

                            return response;
                        }
                    }
                })
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        // Delegates to the default HttpsURLConnection verifier, which is looked up
                        // on each verification.
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                    }
                })
                .build();
    }

    /**
     * ResponseCallback uses this as the UTF-8 fallback when the response names no charset.
     */
    public static Charset getCharset(OkHttpEngine engine) {
        return engine.charset;
    }

    @Override
    public RequestBuilder newRequest() {
        // Replaces the engine's current request. execute, the interceptor and both callbacks read
        // this field rather than a request of their own.
        request = new OkHttpRequest(this);
        return request;
    }

    @Override
    public void execute() {
        if (NetworkUtils.isNetworkConnected(context)) {
            Request.Builder builder = new Request.Builder().url(this.request.url);
            // Only 17 (POST with the stored RequestBody) and 34 (DELETE) change the method. Any
            // other value leaves OkHttp's default GET.
            switch (this.request.method) {
                case 17:
                    builder.post((RequestBody) this.request.body);
                    break;
                case 34:
                    builder.delete();
                    break;
            }
            if (this.request.callback != null) {
                // onStart runs on the calling thread before the call is queued.
                this.request.callback.onStart();
            }
            Call call = client.newCall(builder.build());
            call.enqueue(new ResponseCallback(this));
            // The cache is keyed by URL path only, so requests to the same path with different
            // queries or hosts share one entry and the later call replaces it. A URL whose parsed
            // path is null is not recorded.
            initCache();
            Uri uri = Uri.parse(this.request.url);
            if (uri.getPath() != null) {
                requestCache.put(uri.getPath(), new WeakReference<>(call));
            }
        } else {
            // With no connection, the same report event used for completed calls is sent with a
            // fixed result text.
            if (Sdk.getReporter() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("url_s", request.url);
                bundle.putString("result_code_s", "No network connection");
                Sdk.getReporter().report(67244149, bundle);
            }
            if (this.request.interceptors != null) {
                // Interceptors still get a null response so they can finish their work. Their
                // exceptions are ignored so the callback below always runs.
                for (app.network.Interceptor reader : this.request.interceptors) {
                    try {
                        reader.onResponse(null);
                    } catch (Exception ignore) {
                    }
                }
                this.request.interceptors.clear();
            }
            if (this.request.callback != null) {
                // -4114 marks no connection, unlike -4113 for transport failures. Unlike the
                // online path, the callback runs synchronously on the caller's thread.
                this.request.callback.onError(-4114, "No network connection");
                this.request.callback.onFinish();
            }
        }
    }

    /**
     * 初始化接口缓存
     */
    public static void initCache() {
        // The lock is taken only while the map is still null. The inner check stops a second
        // thread from replacing a map the first one created.
        if (requestCache == null) {
            synchronized (OkHttpEngine.class) {
                if (requestCache == null) {
                    requestCache = new HashMap<>();
                }
            }
        }
    }

    /**
     * Created lazily on the main looper by ResponseCallback the first time a result must be
     * posted.
     */
    public Handler handler;
    public final Charset charset = Charset.forName("UTF-8");
    public static HashMap requestCache;
    public Context context;
    public HttpRequest request;
    public OkHttpClient client;
    /**
     * Shared by every call made through this engine. The interceptor uses it to limit timeout
     * retries.
     */
    public AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Fluent builder that writes straight into the HttpRequest fields. The engine that created it
     * reads them in execute.
     */
    public static class OkHttpRequest extends HttpRequest {
        public OkHttpRequest(HttpEngine engine) {
            super(engine);
        }

        /**
         * The body must be a RequestBody; setBody casts, so any other type throws ClassCastException.
         */
        public OkHttpRequest setRequestBody(RequestBody body) {
            this.body = body;
            return this;
        }

        @Override
        public HttpEngine getEngine() {
            return engine;
        }

        @Override
        public OkHttpRequest setUrl(String url) {
            this.url = url;
            return this;
        }

        @Override
        public RequestBuilder setParser(ResultParser parser) {
            this.parser = parser;
            return this;
        }

        @Override
        public RequestBuilder addInterceptor(app.network.Interceptor interceptor) {
            // Null interceptors are ignored, and the list is created on the first real add.
            if (interceptor == null) {
                return this;
            }
            if (this.interceptors == null) {
                this.interceptors = new ArrayList<>();
            }
            this.interceptors.add(interceptor);
            return this;
        }

        @Override
        public RequestBuilder setBody(final Object body) {
            return setRequestBody((RequestBody) body);
        }

        @Override
        public OkHttpRequest setCallback(LoginCallback callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public OkHttpRequest setMethod(int method) {
            this.method = method;
            return this;
        }
    }

}
