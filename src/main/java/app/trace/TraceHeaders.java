/*
 * Returns the trace header of a call's request, or null when the request does not carry one.
 */
package app.trace;

import okhttp3.Call;

/**
 * The trace header a request may carry: the URL the call is traced under.
 */
public abstract class TraceHeaders {
    public static final String TRACE_URL = "X-Trace-Url";

    public static String read(Call call) {
        return call.request().header(TRACE_URL);
    }
}
