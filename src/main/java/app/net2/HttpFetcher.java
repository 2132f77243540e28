/*
 * Runs one app-level Request over OkHttp and turns the reply into a FetchResult through a Parser.
 * The constructor links parser and request, lazily builds one of two shared base clients, and
 * derives a per-fetcher client that adds the request as an interceptor, a metrics listener factory
 * and any caller changes. executeSync runs the call on the calling thread and returns the result;
 * enqueue hands it to a RetryingCallback that builds, enqueues and may retry once, reporting to a
 * ResultCallback. Both paths build the request with buildHttpRequest, finish in dispatchResponse
 * and check the canceled flag between steps.
 */
package app.net2;

import android.content.Context;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import app.core.SdkFacade;
import app.metrics.MetricsEventListener;
import app.metrics.MetricsListenerFactory;
import app.network.NetworkUtils;
import app.upload.Request;
import app.util.DeviceInfo;
import app.net2.CallMetrics.ConnectionInfo;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import net.synelin.ClientRegistry;
import net.synelin.HostResolver;
import parser.Parser;

public class HttpFetcher {
  /**
   * Shared base client for the default path, built by the first constructor that needs it;
   * per-fetcher clients come from its newBuilder, so they share its dispatcher and connection
   * pool.
   */
  public static OkHttpClient defaultClient;
  /**
   * Same role for fetchers created with clientName "alex".
   */
  public static OkHttpClient alternateClient;
  public final Context context;
  public OkHttpClient client;
  public boolean allowRetry;
  public Parser parser;
  public RetryingCallback retryingCallback;
  /**
   * Read by throwIfCanceled between the steps of executeSync, dispatchResponse and enqueueCall.
   */
  public boolean canceled;
  /**
   * The request description; it is also added as an interceptor on client and given this fetcher
   * as its listener.
   */
  public Request requestSpec;

  public HttpFetcher(Context context, Request request, Parser parser) {
    this(context, request, parser, false, null);
  }

  public HttpFetcher(Context context, Request request, Parser parser, boolean allowRetry,
      RequestConfigurer builderMod) {
    this(context, request, parser, allowRetry, builderMod, "");
  }

  /**
   * 网络请求, 构造函数需要提供 Request 和 Parser 两个参数.
   * 请求参数 Request 类, 提供请求的 URL 构造, 请求的参数以及其他 Header 等参数.
   * Parser 提供了一个抽象的解析构造, 可以对 Response 请求结果做解析
   */
  public HttpFetcher(Context context, Request request, Parser parser, boolean allowRetry,
      RequestConfigurer builderMod, String clientName) {
    this.context = context;
    this.allowRetry = allowRetry;
    // parser.
    this.parser = parser;
    this.requestSpec = request;
    // Parser and request are linked before any client is built.
    parser.setRequest(request);
    // set listener.
    request.setListener(this);
    // The two branches differ only in which shared client they fill and derive from.
    if ("alex".equals(clientName)) {
      if (alternateClient == null) {
        // Core size 0 with a SynchronousQueue means threads start on demand up to 20 and idle ones
        // end after 10 seconds; the dispatcher then allows 64 calls at once and 16 per host.
        ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 20, 10L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                okhttp3.internal.Util.threadFactory("OkHttp DisZ", false));
        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(16);
        // Redirects are followed, each timeout is 60 seconds, the pool keeps at most one idle
        // connection for one second, and hostname checks go to the platform's default verifier.
        OkHttpClient.Builder builder =
            new OkHttpClient.Builder().followRedirects(true).dispatcher(dispatcher).connectTimeout(
                60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(
                60L, TimeUnit.SECONDS).connectionPool(
                new ConnectionPool(1, 1L, TimeUnit.SECONDS)).hostnameVerifier(
                new HostnameVerifier() {
                  @Override
                  public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                  }
                }).retryOnConnectionFailure(true);
        // If the build throws AssertionError, a one-entry list of ConnectionSpec.CLEARTEXT is set and the
        // build is tried once more. A second failure propagates.
        try {
          alternateClient = builder.build();
        } catch (AssertionError ex) {
          builder.connectionSpecs(Collections.unmodifiableList(Collections.singletonList(ConnectionSpec.CLEARTEXT)));
          alternateClient = builder.build();
        }
      }
      // Must come after the shared client exists, since buildAlternateClient derives from
      // alternateClient.
      client = buildAlternateClient(requestSpec, builderMod);
      // Within 20000 of SdkFacade.getLastStartTime, compared with currentTimeMillis, the
      // constructor returns here and ClientRegistry.register is skipped.
      if (System.currentTimeMillis() - SdkFacade.getLastStartTime() <= 20000L) {
        return;
      }
    } else {
      if (defaultClient == null) {
        ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 20, 10L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                okhttp3.internal.Util.threadFactory("OkHttp DisZ", false));
        Dispatcher dispatcher = new Dispatcher(executor);
        dispatcher.setMaxRequests(64);
        dispatcher.setMaxRequestsPerHost(16);
        OkHttpClient.Builder builder =
            new OkHttpClient.Builder().followRedirects(true).dispatcher(dispatcher).connectTimeout(
                60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(
                60L, TimeUnit.SECONDS).connectionPool(
                new ConnectionPool(1, 1L, TimeUnit.SECONDS)).hostnameVerifier(
                new HostnameVerifier() {
                  @Override
                  public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                  }
                }).retryOnConnectionFailure(true);
        // Same AssertionError fallback as the "alex" branch.
        try {
          defaultClient = builder.build();
        } catch (AssertionError ex) {
          builder.connectionSpecs(Collections.unmodifiableList(Collections.singletonList(ConnectionSpec.CLEARTEXT)));
          defaultClient = builder.build();
        }
      }
      client = buildClient(requestSpec, builderMod);
      if (System.currentTimeMillis() - SdkFacade.getLastStartTime() <= 20000L) {
        return;
      }
    }
    // Reached in either branch only when more than 20000 have passed since the last start.
    ClientRegistry.register(client.sslSocketFactory());
  }

  /**
   * Requires defaultClient to be set, which the constructor does first. builderMod runs last, so
   * its settings override the interceptor, listener factory and resolver set here.
   */
  public static OkHttpClient buildClient(Request request, RequestConfigurer builderMod) {
    OkHttpClient.Builder builder =
        defaultClient.newBuilder().addInterceptor(request).eventListenerFactory(new MetricsListenerFactory(true));
    // The same 20000 window as in the constructor decides whether FallbackDns replaces the
    // resolver.
    if (System.currentTimeMillis() - SdkFacade.getLastStartTime() > 20000L) {
      builder.dns(new FallbackDns());
    }
    if (builderMod != null) {
      builderMod.configure(builder);
    }
    return builder.build();
  }

  /**
   * Static bridges through which RetryingCallback reaches the fetcher's instance members.
   */
  public static okhttp3.Request buildRequest(HttpFetcher fetcher, Request request)
      throws IOException {
    return fetcher.buildHttpRequest(request);
  }

  /**
   * @see HttpFetcher#canceled
   * @see CallCancelledException
   */
  public static void checkCanceled(HttpFetcher fetcher) throws CallCancelledException {
    fetcher.throwIfCanceled();
  }

  public static void onResponseReceived(HttpFetcher fetcher, Response response) {
    fetcher.onResponseHeaders(response);
  }

  /**
   * Check if the response code is an error (400 or above).
   *
   * @return if statusCode is error.
   */
  public static boolean isErrorStatus(int code) {
    // Example: 399 is not an error, while 400 and 503 are.
    return code >= 400;
  }

  /**
   * Adds the listener to MetricsEventListener, which is shared static state rather than per
   * fetcher.
   */
  public static void registerTrace(MetricsListener listener) {
    MetricsEventListener.addListener(listener);
  }

  public static Request requestOf(HttpFetcher fetcher) {
    return fetcher.requestSpec;
  }

  /**
   * Mirror of buildClient for the "alex" client; requires alternateClient to be set.
   */
  public static OkHttpClient buildAlternateClient(Request request, RequestConfigurer builderMod) {
    OkHttpClient.Builder builder =
        alternateClient.newBuilder().addInterceptor(request).eventListenerFactory(new MetricsListenerFactory(true));
    if (System.currentTimeMillis() - SdkFacade.getLastStartTime() > 20000L) {
      builder.dns(new FallbackDns());
    }
    if (builderMod != null) {
      builderMod.configure(builder);
    }
    return builder.build();
  }

  public Context getContext() {
    return context;
  }

  public ConnectionInfo getConnectionInfo() {
    return null;
  }

  /** throw CallCancelledException only when the isCanceled is true. **/
  public final void throwIfCanceled() throws CallCancelledException {
    if (canceled) {
      throw new CallCancelledException();
    }
  }

  public final void onResponseHeaders(Response response) {

  }

  /**
   * Uses the URL the request builds and forces a network fetch, so no cache answers it. With a
   * tag, the User-Agent gets "_" and the tag appended: agent "UA" and tag "feed" give "UA_feed".
   */
  public final okhttp3.Request buildHttpRequest(Request request) throws IOException {
    HttpUrl httpUrl = request.buildUrl();
    String userAgent = DeviceInfo.getUserAgent(getContext());
    String tag = request.getTag();
    if (tag != null) {
      userAgent = userAgent + "_" + tag;
    }

    okhttp3.Request.Builder builder =
        new okhttp3.Request.Builder().url(httpUrl).cacheControl(CacheControl.FORCE_NETWORK)
            .removeHeader("User-Agent").addHeader("User-Agent", userAgent);

    // Request hooks run after the base User-Agent is in place, in the order onStart, isActive,
    // applyHeaders, finish.
    request.onStart(builder);
    request.isActive();
    request.applyHeaders(context, builder);
    request.finish();

    // Built only after every hook, so headers added by applyHeaders are included.
    return builder.build();

  }

  /**
   * 以异步的方式执行当前请求, 结果通过 callback 回调.
   */
  public void enqueue(ResultCallback callback) {
    // Each enqueue makes a new RetryingCallback and replaces retryingCallback.
    retryingCallback = new RetryingCallback(context, requestSpec, null, client, callback,
        allowRetry);
    // Preparing, building and enqueuing happen here; a failure in that step reaches callback
    // through RetryingCallback.onFailure.
    retryingCallback.enqueueCall();
  }

  /**
   * 直接通过 execute 请求同步返回的结果.
   */
  public FetchResult executeSync() {
    // Outcomes: kind -2 with the status for 400 and above, kind -1 for any exception including
    // cancellation, otherwise the parser's result.
    FetchResult result ;
    Response response = null;

    try {
      throwIfCanceled();
      // prepare runs before buildHttpRequest, the same order as in enqueueCall.
      requestSpec.prepare();
      okhttp3.Request httpRequest = buildHttpRequest(requestSpec);
      throwIfCanceled();
      Call call = client.newCall(httpRequest);
      response = call.execute();
      // 连接返回 : 不会在第一时间获取 statusCode, 需要拿到 Response 对象才能获取到.
      if (response != null) {
        int statusCode = response.code();
        // code >= 400 : error.
        if (isErrorStatus(statusCode)) {
          // The body is not read on this path, so the response is closed before returning.
          response.close();
          return new FetchResult(-2, statusCode);
        }
      }
      throwIfCanceled();
      // With a null callback, dispatchResponse only returns the result; error statuses have
      // already returned above.
      result = dispatchResponse(null, response);
    } catch (Exception e) {
      int statusCode;
      // response is set only once execute returns, so a failure before or during execute reports
      // status 0.
      if (response != null) {
        statusCode = response.code();
      } else {
        statusCode = 0;
      }
      result = new FetchResult(-1, statusCode, e);
    }

    return result;

  }

  /**
   * 拿到 parser 解析的结果, 并回调 callback.
   */
  public FetchResult dispatchResponse(ResultCallback callback, Response response)
      throws CallCancelledException {
    // Cancellation is checked before reading and before each branch, so a cancel between steps
    // ends in CallCancelledException instead of parsing.
    throwIfCanceled();
    ResponseBody body = response.body();
    if (body != null) {
      body.contentLength();
    }
    throwIfCanceled();
    int statusCode = response.code();
    FetchResult result;
    if (isErrorStatus(statusCode)) {
      // Error statuses never reach the parser: the response is closed and callback gets an
      // ErrorStatusException naming the code, e.g. "Response code is 404".
      result = new FetchResult(-2, statusCode);
      response.close();
      if (callback != null) {
        callback.onFailure(new ErrorStatusException("Response code is " + statusCode));
      }
    } else {
      throwIfCanceled();
      // The parser returns the parsed result of the response.
      result = parser.parseRequest(response);
      // The parser may return null; the status is copied only into a non-null result, and
      // callback.onSuccess still receives the null.
      if (result != null) {
        result.statusCode = statusCode;
      }
      if (callback != null) {
        callback.onSuccess(result);
      }
    }
    return result;

  }

  /**
   * Callback that can retry the request.
   */
  public class RetryingCallback implements Callback {
    public ResultCallback callback;
    public OkHttpClient client;
    /** the enqueued call. **/
    public Call call;
    /**
     * Copied from allowRetry; together with retryCount it allows at most one extra attempt.
     */
    public boolean retryOnFailure;
    /**
     * Number of retries already enqueued; onFailure compares it with 1.
     */
    public int retryCount;
    public Context context;
    public Request request;

    public RetryingCallback(Context context, Request request,
        ConnectionInfo connectionInfo, OkHttpClient client, ResultCallback resultCallback,
        boolean retryOnFailure) {
      this.callback = resultCallback;
      this.client = client;
      this.retryOnFailure = retryOnFailure;
      this.context = context;
      this.request = request;
    }

    /**
     * 网络请求的失败回调.
     * - 异常发生时的回调处理.
     * - 判断是否允许重试 -> retry -> 重新放回执行队列等待执行.
     */
    @Override public void onFailure(Call call, IOException exception) {
      // Retries only when allowed, no retry has happened yet, the device reports a connection and
      // the failure is not a cancellation. Example: a first failure finds retryCount 0, sets it to
      // 1 and enqueues again; a second failure finds 1 and goes to callback.
      if (retryOnFailure && retryCount < 1 && NetworkUtils.isNetworkConnected(context)
          && !(exception instanceof CallCancelledException)) {
        retryCount++;
        // enqueueCall prepares and builds the request again and creates a new call rather than
        // reusing the failed one.
        enqueueCall();
        return;
      }
      // Handle exception notifications.
      if (callback != null) {
        callback.onFailure(exception);
      }
    }

    /**
     * 解析返回数据.
     */
    @Override public void onResponse(Call call, Response response) throws IOException {
      // The fetcher's response hook runs before the response is dispatched.
      onResponseReceived(HttpFetcher.this, response);
      try {
        // dispatch the response
        HttpFetcher.this.dispatchResponse(callback, response);
      } catch (IOException e) {
        // Other IOExceptions propagate to OkHttp; a cancellation goes to onFailure, which does not
        // retry it and passes it to callback.
        if (!(e instanceof CallCancelledException)) {
          throw e;
        }
        onFailure(call, e);
      }
    }

    public void enqueueCall() {
      try {
        // Cancellation is checked before preparing and again just before the call is created.
        HttpFetcher.checkCanceled(HttpFetcher.this);
        requestOf(HttpFetcher.this).prepare();
        okhttp3.Request httpRequest = HttpFetcher.buildRequest(HttpFetcher.this,
            request);
        RequestBody requestBody = httpRequest.body();
        if (requestBody != null) {
          requestBody.contentLength();
        }
        HttpFetcher.checkCanceled(HttpFetcher.this);
        // Keeps the newest call, replacing the previous one after a retry.
        call = client.newCall(httpRequest);
        call.enqueue(this);
      } catch (Exception e) {
        // Any failure while building is wrapped in an IOException and goes through onFailure, so
        // it can be retried like a network failure; call is null here.
        onFailure(null, new IOException(e));
      }
    }

  }

  /**
   * Resolver set when a client is built outside the 20000 window. The system lookup result is
   * passed to HostResolver.resolve with the hostname; if that throws UnknownHostException,
   * HostResolver.getAddresses is tried, and a null or empty result rethrows the original
   * exception.
   */
  public static class FallbackDns implements Dns {
    @Override
    public List lookup(String hostname) throws UnknownHostException {
      try {
        return HostResolver.resolve(hostname, hostname, Dns.SYSTEM.lookup(hostname));
      } catch (UnknownHostException e) {
        List addresses = HostResolver.getAddresses(hostname);
        if (addresses == null || addresses.isEmpty()) {
          throw e;
        }
        return addresses;
      }
    }
  }
}
