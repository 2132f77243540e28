package app.net;

import android.content.Context;

import app.net.HttpEngine;

/**
 * Each call builds a new OkHttpEngine with its own client and request state for the given context.
 */
public abstract class HttpEngineFactory {
    public static HttpEngine create(Context context) {
        return new OkHttpEngine(context);
    }
}
