/*
 * Collects timing and outcome data for one HTTP call. A CallMetrics holds the call-level start,
 * elapsed time, status and error, and one CallTrace per attempt from startAttempt. Each trace
 * holds ConnectionInfo entries for connection setup and Timings entries for each exchange. Most
 * timing fields come in pairs: a set or start method stores a timestamp and the matching end
 * method stores the difference, so the start must run first and both must use the same clock.
 * Every class renders itself through describe, which reflects over public instance fields.
 */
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
  public HttpUrl traceUrl;
  public HttpUrl url;
  public IOException exception;
  public int statusCode;
  public boolean retryOnFailure;
  /**
   * One generator, shared by all instances and seeded from the wall clock, used only to draw ids.
   */
  public static final Random random = new Random(System.currentTimeMillis());
  /**
   * Random per-call identifier drawn from the shared generator, so two calls can in principle get
   * the same value.
   */
  public final long id;
  public boolean finished;
  public long elapsed;
  public long callStart;
  /**
   * Filled by startAttempt in call order, one entry per attempt.
   */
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
   * Elapsed is measured from callStart. If onCallStart never ran, callStart is 0 and
   * elapsed equals endTime itself. Only onComplete sets finished.
   */
  public void onFailure(IOException e, Call call, long endTime) {
    this.elapsed = endTime - callStart;
    exception = e;
  }

  public void onComplete(Call call, long endTime) {
    // Example: start at 1000 and complete at 1450 gives an elapsed of 450.
    this.elapsed = endTime - callStart;
    this.finished = true;
  }

  /**
   * Stores the code of the response passed in; a later call overwrites an earlier value.
   */
  public void onResponse(Response response) {
    this.statusCode = response.code();
  }

  /**
   * Sets the base that onFailure and onComplete subtract from, so it must run before either of
   * them.
   */
  public void onCallStart(Call call, long startTime) {
    callStart = startTime;
    this.url = call.request().url();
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
    // getFields returns only public fields, including inherited ones, so non-public state never
    // appears.
    for (java.lang.reflect.Field field : object.getClass().getFields()) {
      // A field that cannot be read is left out rather than failing the whole string.
      try {
        // Static fields such as the shared random generator are skipped.
        if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
          // Nested lists of CallTrace, ConnectionInfo and Timings print through their own
          // toString, which also uses describe; each name=value pair is followed by a space, and
          // field order follows getFields, which is not guaranteed.
          text.append(field.getName()).append('=').append(field.get(object)).append(' ');
        }
      } catch (IllegalAccessException e) {
      }
    }
    return text.append('}').toString();
  }

  /**
   * One attempt: its start time and duration, plus the connections and exchanges made during it.
   */
  public static class CallTrace {
    public long startTime;
    public long duration;
    public final List<Timings> responses = new ArrayList<Timings>();
    public final List<ConnectionInfo> connections = new ArrayList<ConnectionInfo>();
    /**
     * Network type code read once, when the attempt is created, from the SDK-wide context.
     */
    public final byte network_type = NetworkUtils.getNetworkTypeCode(SdkFacade.getContext());

    /**
     * Appends a fresh entry and returns it for the caller to fill through the ConnectionInfo
     * methods.
     */
    public ConnectionInfo newConnection() {
      ConnectionInfo info = new ConnectionInfo();
      connections.add(info);
      return info;
    }

    public void setStartTime(long v) {
      this.startTime = v;
    }

    /**
     * Appends a fresh Timings entry and returns it, in the same way as newConnection.
     */
    public Timings newExchange() {
      Timings info = new Timings();
      responses.add(info);
      return info;
    }

    public void recordEnd(long v) {
      // Example: setStartTime(200) then recordEnd(950) gives a duration of 750.
      duration = v - startTime;
    }

    @Override
    public String toString() {
      return describe(this);
    }
  }

  /**
   * Setup phases of one connection: DNS lookup, secure handshake and connect, each stored as a
   * start time and a duration.
   */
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

    /**
     * Also keeps the target address and proxy; recordConnectEnd later subtracts this start.
     */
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

  /**
   * Timings for one request and response exchange; each duration is a difference between
   * timestamps recorded through the methods below.
   */
  public static class Timings {
    public long releaseDuration;
    public long responseBodyEnd;
    public long responseBodyDuration;
    public long responseBodyStart;
    public long requestHeadersEnd;
    public long responseBodySize;
    public long requestBodyDuration;
    public long requestBodySize;
    public long requestBodyEnd;
    public long requestBodyStart;
    public long requestWaitDuration;
    public long requestHeadersStart;
    public long responseHeadersDuration;
    public long responseStart;
    public long responseWaitDuration;
    public long requestHeadersDuration;
    /**
     * Defaults to elapsedRealtime at creation, so times passed to recordRequestHeadersStart must
     * use that clock unless setExchangeStart runs first.
     */
    public long exchangeStart = SystemClock.elapsedRealtime();
    public int statusCode;

    /**
     * Measured from responseBodyEnd, so recordResponseBodyEnd must run before this.
     */
    public void recordRelease(long v) {
      releaseDuration = v - responseBodyEnd;
    }

    /**
     * setResponseBodyStart must run first, otherwise responseBodyDuration is taken from 0.
     */
    public void recordResponseBodyEnd(long byteCount, long time) {
      responseBodySize = byteCount;
      responseBodyEnd = time;
      responseBodyDuration = responseBodyEnd - responseBodyStart;
    }

    public void recordRequestHeadersEnd(long v, Request request) {
      requestHeadersEnd = v;
      // Spans from requestHeadersStart, so recordRequestHeadersStart must have run.
      requestHeadersDuration = requestHeadersEnd - requestHeadersStart;
    }

    public void setResponseBodyStart(long v) {
      responseBodyStart = v;
    }

    public void recordResponseStart(long v) {
      responseStart = v;
      // Waits from the later of the request's body end and headers end: requestBodyEnd 120,
      // requestHeadersEnd 150 and response 400 give 250.
      responseWaitDuration = responseStart - Math.max(requestBodyEnd, requestHeadersEnd);
    }

    public void recordResponseHeaders(Response response, long v) {
      // Measured from responseStart, so recordResponseStart must run first: responseStart 400 and
      // headers at 430 give 30. It also keeps this exchange's status code.
      responseHeadersDuration = v - responseStart;
      statusCode = response.code();
    }

    public void setExchangeStart(long v) {
      exchangeStart = v;
    }

    public void recordRequestBodyEnd(long byteCount, long time) {
      requestBodySize = byteCount;
      requestBodyEnd = time;
      // Needs setRequestBodyStart earlier, otherwise requestBodyDuration equals requestBodyEnd.
      requestBodyDuration = requestBodyEnd - requestBodyStart;
    }

    public void setRequestBodyStart(long v) {
      requestBodyStart = v;
    }

    public void recordRequestHeadersStart(long v) {
      requestHeadersStart = v;
      // Time before the request headers start: exchangeStart 100 and headers start 130 give 30.
      requestWaitDuration = requestHeadersStart - exchangeStart;
    }

    @Override
    public String toString() {
      return describe(this);
    }
  }
}
