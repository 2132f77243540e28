/*
 * Records per-call network timings by hooking OkHttp's event callbacks: each event stamps
 * SystemClock.elapsedRealtime() into the current record and moves a numeric state through
 * transition. A call owns one CallMetrics collector, which opens CallTrace attempts; an attempt
 * opens ConnectionInfo records for DNS and connect phases and Timings records for request/response
 * exchanges. State numbers follow OkHttp's event order, and transition treats particular backward
 * jumps as a retry or a reused connection, opening a fresh attempt or exchange. On callEnd or
 * callFailed the collector is finalized and passed to each registered MetricsListener.
 */
package app.metrics;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.net2.CallMetrics;
import app.net2.MetricsListener;
import app.trace.TraceHeaders;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class MetricsEventListener extends EventListener {
    /**
     * Shared by all listener instances across calls; the code here reads and writes it only while
     * locking the list itself.
     */
    public static final List<MetricsListener> listeners = new ArrayList<>();
    public final CallMetrics collector;
    /**
     * The current attempt, connection and exchange records; each handler writes into whichever is
     * current, so an earlier event must have set it before use.
     */
    public CallMetrics.CallTrace attempt;
    public CallMetrics.ConnectionInfo connectionInfo;
    public CallMetrics.Timings exchange;
    /**
     * Last event number passed to transition, from 1 (callStart) to 20 (callEnd); it starts at 0.
     */
    public int state;

    /**
     * id is not kept; only enabled reaches the CallMetrics collector.
     */
    public MetricsEventListener(int id, boolean enabled) {
        collector = new CallMetrics(enabled);
    }

    /**
     * Listeners run on the caller's thread while the list lock is held, so a slow listener delays
     * other calls' notifications and addListener.
     */
    public static void notifyListeners(CallMetrics collector) {
        synchronized (listeners) {
            for (MetricsListener listener : listeners) {
                listener.onMetrics(collector);
            }
        }
    }

    /**
     * Null and duplicates by equals are ignored, so registering the same listener twice still
     * notifies it once.
     */
    public static void addListener(MetricsListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        long currentTime = SystemClock.elapsedRealtime();
        transition(20);
        // The collector is finalized before any listener sees it.
        collector.onComplete(call, currentTime);
        notifyListeners(collector);
    }

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        long currentTime = SystemClock.elapsedRealtime();
        transition(1);
        collector.onCallStart(call, currentTime);
        // callStart opens the first attempt directly; later attempts come from transition when DNS
        // restarts after a release.
        attempt = collector.startAttempt();
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        long currentTime = SystemClock.elapsedRealtime();
        // A failure while DNS is still pending (state 2) closes the open DNS phase at the failure
        // time.
        if (state == 2) {
            connectionInfo.recordDnsEnd(currentTime);
        }
        transition(19);
        collector.onFailure(ioe, call, currentTime);
        notifyListeners(collector);
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        // The trace header is read on every DNS start, so a retried call refreshes
        // collector.traceUrl.
        recordTraceHeader(call);
        long currentTime = SystemClock.elapsedRealtime();
        // A new connection record is opened from attempt, which the state-1 handler must
        // already have set.
        transition(2);
        connectionInfo = attempt.newConnection();
        connectionInfo.setDnsStart(currentTime);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        long currentTime = SystemClock.elapsedRealtime();
        transition(3);
        connectionInfo.recordDnsEnd(currentTime);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        long currentTime = SystemClock.elapsedRealtime();
        transition(4);
        // An IP-literal host connects without a DNS lookup, so no record was opened for it yet.
        if (connectionInfo == null) {
            connectionInfo = attempt.newConnection();
        }
        connectionInfo.recordConnectStart(currentTime, inetSocketAddress, proxy);
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        long currentTime = SystemClock.elapsedRealtime();
        transition(5);
        connectionInfo.setSecureStart(currentTime);
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        long currentTime = SystemClock.elapsedRealtime();
        transition(6);
        connectionInfo.recordSecureEnd(currentTime);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        // The connection record stays current after a failure, so a following connectStart to
        // another route skips the null check and reuses it rather than opening a new one.
        connectionInfo.recordConnectEnd(SystemClock.elapsedRealtime());
        transition(7);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        long currentTime = SystemClock.elapsedRealtime();
        transition(8);
        connectionInfo.recordConnectEnd(currentTime);
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        long currentTime = SystemClock.elapsedRealtime();
        transition(9);
        // A pooled connection fires no DNS or connect events, so an attempt may reach here with
        // connectionInfo never set; acquisition stamps the attempt and opens a new exchange either
        // way.
        attempt.setStartTime(currentTime);
        exchange = attempt.newExchange();
        exchange.setExchangeStart(currentTime);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        long currentTime = SystemClock.elapsedRealtime();
        transition(10);
        exchange.recordRequestHeadersStart(currentTime);
    }

    @Override
    public void responseBodyEnd(Call call, long bytesRead) {
        super.responseBodyEnd(call, bytesRead);
        long currentTime = SystemClock.elapsedRealtime();
        // State 17 closes one exchange; if requestHeadersStart (10) follows on the same
        // connection, transition opens a new exchange on the current attempt.
        transition(17);
        exchange.recordResponseBodyEnd(bytesRead, currentTime);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        long currentTime = SystemClock.elapsedRealtime();
        transition(11);
        exchange.recordRequestHeadersEnd(currentTime, request);
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        long currentTime = SystemClock.elapsedRealtime();
        transition(12);
        exchange.setRequestBodyStart(currentTime);
    }

    @Override
    public void requestBodyEnd(Call call, long bytesRead) {
        super.requestBodyEnd(call, bytesRead);
        long currentTime = SystemClock.elapsedRealtime();
        transition(13);
        exchange.recordRequestBodyEnd(bytesRead, currentTime);
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        long currentTime = SystemClock.elapsedRealtime();
        transition(14);
        exchange.recordResponseStart(currentTime);
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        long currentTime = SystemClock.elapsedRealtime();
        transition(15);
        // The response reaches both the collector and the current exchange, once for each
        // response-headers event the call emits.
        collector.onResponse(response);
        exchange.recordResponseHeaders(response, currentTime);
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        long currentTime = SystemClock.elapsedRealtime();
        transition(16);
        exchange.setResponseBodyStart(currentTime);
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        long currentTime = SystemClock.elapsedRealtime();
        transition(18);
        // Release stamps the attempt and its exchange with the same time; state 18 lets a later
        // dnsStart (2) open a fresh attempt.
        attempt.recordEnd(currentTime);
        exchange.recordRelease(currentTime);
    }

    // When events start over, a new attempt or exchange is begun before the state moves on.
    public final void transition(int newState) {
        // Example: after connectionReleased (18) a retry's dnsStart (2) starts a new attempt, and
        // after responseBodyEnd (17) requestHeadersStart (10) opens a new exchange. Other backward
        // moves, such as 18 to 9, only update state; connectionAcquired then opens its own
        // exchange on the existing attempt.
        if (newState < state) {
            if (state == 18 && newState == 2) {
                attempt = collector.startAttempt();
            } else if (state == 17 && newState == 10) {
                exchange = attempt.newExchange();
            }
        }
        state = newState;
    }

    public final void recordTraceHeader(Call call) {
        String traceHeader = TraceHeaders.read(call);
        // An empty or missing trace header clears traceUrl to null rather than keeping an earlier
        // value.
        collector.traceUrl = (TextUtils.isEmpty(traceHeader)) ? null : HttpUrl.parse(traceHeader);
    }
}
