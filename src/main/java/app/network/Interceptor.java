/*
 * A generic hook pair around one call, typed by request Q and response R, whose response side may
 * throw IOException.
 */
package app.network;

import java.io.IOException;

/**
 * Engine interceptor:
 * onRequest may return a replacement request, null keeps the current one; onResponse sees the
 * response, or null when the call never went out.
 */
public interface Interceptor<Q, R> {
    Q onRequest(Q request);

    R onResponse(R response) throws IOException;
}
