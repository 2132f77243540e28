package app.net2;

import android.os.SystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.core.SdkFacade;
import app.network.NetworkUtils;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class CallMetrics {
  public HttpUrl route;
  public HttpUrl connection;
  public IOException exception;
  public int statusCode;
  public boolean retryOnFailure;
  /**
   * Shared generator seeded with the wall clock; ids are random, so two calls are not guaranteed
   * different ids.
   */
  public static final Random random = new Random(System.currentTimeMillis());
  public final long id;
  public boolean finished;
  public long elapsed;
  public long connectStart;
  public final List<CallTrace> attempts = new ArrayList<CallTrace>();

  public CallMetrics(boolean retryFailure) {
    this.retryOnFailure = retryFailure;
    this.id = random.nextLong();
  }

  public CallTrace startAttempt() {
    CallTrace attempt = new CallTrace();
    attempts.add(attempt);
    return attempt;
  }

  /**
   * Elapsed is measured from connectStart. If onConnectStart never ran, connectStart is 0 and
   * elapsed equals startTime itself. Only onComplete sets finished.
   */
  public void onFailure(IOException e, Call call, long startTime) {
    this.elapsed = startTime - connectStart;
    exception = e;
  }

  public void onComplete(Call call, long startTime) {
    // Example: connect at 1000 and complete at 1450 gives an elapsed of 450.
    this.elapsed = startTime - connectStart;
    this.finished = true;
  }

  public void onResponse(Response response) {
    this.statusCode = response.code();
  }

  public void onConnectStart(Call call, long startTime) {
    connectStart = startTime;
    this.connection = call.request().url();
  }

  @Override
  public String toString() {
    return describe(this);
  }

  /**
   * Lists the public instance fields by name; nested records describe themselves the same way.
   */
  public static String describe(Object object) {
    StringBuilder text = new StringBuilder(object.getClass().getSimpleName()).append('{');
    for (java.lang.reflect.Field field : object.getClass().getFields()) {
      try {
        if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
          text.append(field.getName()).append('=').append(field.get(object)).append(' ');
        }
      } catch (IllegalAccessException e) {
      }
    }
    return text.append('}').toString();
  }

  public static class CallTrace {
    public long startTime;
    public long duration;
    public final List<Timings> responses = new ArrayList<Timings>();
    public final List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();
    /**
     * The network type is read once, when the attempt is created.
     */
    public final byte network_type = NetworkUtils.getNetworkTypeCode(SdkFacade.getContext2());

    public ConnectionInfo newConnection() {
      ConnectionInfo info = new ConnectionInfo();
      connections.add(info);
      return info;
    }

    public void setStartTime(long v) {
      this.startTime = v;
    }

    public Timings newExchange() {
      Timings info = new Timings();
      responses.add(info);
      return info;
    }

    public void recordEnd(long v) {
      duration = v - startTime;
    }

    @Override
    public String toString() {
      return describe(this);
    }
  }

  public static class ConnectionInfo {
    public long connectDuration, secureDuration, dnsDuration;
    public long connectStart, secureStart, dnsStart;
    public java.net.InetSocketAddress address;
    public Proxy proxy;

    public void setDnsStart(long v) {
      dnsStart = v;
    }

    public void recordDnsEnd(long v) {
      dnsDuration = v - dnsStart;
    }

    public void setSecureStart(long v) {
      secureStart = v;
    }

    public void recordSecureEnd(long v) {
      secureDuration = v - secureStart;
    }

    public void recordConnectStart(long v, InetSocketAddress inetSocketAddress, Proxy proxy) {
      connectStart = v;
      address = inetSocketAddress;
      this.proxy = proxy;
    }

    public void recordConnectEnd(long v) {
      connectDuration = v - connectStart;
    }

    @Override
    public String toString() {
      return describe(this);
    }
  }

  public static class Timings {
    public long requestHeadersDuration;
    public long requestHeadersEnd;
    public long secureDuration;
    public long requestHeadersStart;
    public long requestBodyEnd;
    public long requestStart;
    public long connectDuration;
    public long dnsEnd;
    public long connectEnd;
    public long connectStart;
    public long dnsDuration;
    public long dnsStart;
    public long responseDuration;
    public long responseStart;
    public long responseWaitDuration;
    public long totalDuration;
    /**
     * Defaults to elapsedRealtime at creation, so times passed to recordDnsStart must use that
     * clock unless setCallStart runs first.
     */
    public long callStart = SystemClock.elapsedRealtime();
    public int statusCode;

    /**
     * Measured from requestHeadersEnd, so recordRequestStart must run before this.
     */
    public void recordRequestHeaders(long v) {
      requestHeadersDuration = v - requestHeadersEnd;
    }

    /**
     * setRequestHeadersStart must run first, otherwise secureDuration is taken from 0.
     */
    public void recordRequestStart(long v, long v1) {
      requestStart = v;
      requestHeadersEnd = v1;
      secureDuration = requestHeadersEnd - requestHeadersStart;
    }

    public void recordRequestBodyEnd(long v, Request request) {
      requestBodyEnd = v;
      // Spans from dnsStart, so recordDnsStart must have run.
      totalDuration = requestBodyEnd - dnsStart;
    }

    public void setRequestHeadersStart(long v) {
      requestHeadersStart = v;
    }

    public void recordResponseStart(long v) {
      responseStart = v;
      // Waits from the later of connect end and body end: connectEnd 120, bodyEnd 150 and response
      // 400 give 250.
      responseWaitDuration = responseStart - Math.max(connectEnd, requestBodyEnd);
    }

    public void recordResponseHeaders(Response response, long v) {
      responseDuration = v - responseStart;
      statusCode = response.code();
    }

    public void setCallStart(long v) {
      callStart = v;
    }

    public void recordConnectEnd(long v, long v1) {
      dnsEnd = v;
      connectEnd = v1;
      // Needs setConnectStart earlier, otherwise connectDuration equals connectEnd.
      connectDuration = connectEnd - connectStart;
    }

    public void setConnectStart(long v) {
      connectStart = v;
    }

    public void recordDnsStart(long v) {
      dnsStart = v;
      dnsDuration = dnsStart - callStart;
    }

    @Override
    public String toString() {
      return describe(this);
    }
  }
}
