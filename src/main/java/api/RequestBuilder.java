/*
 * Configures one request step by step, from URL and method code to body, parser, interceptors and
 * callback, and exposes the HttpEngine behind it.
 */
package api;

import app.net.HttpEngine;
import app.network.Interceptor;

/**
 * One request of an HttpEngine; every setter returns the builder.
 */
public interface RequestBuilder {
    HttpEngine getEngine();

    RequestBuilder setUrl(String url);

    RequestBuilder setMethod(int method);

    RequestBuilder setBody(Object body);

    RequestBuilder setParser(ResultParser parser);

    RequestBuilder addInterceptor(Interceptor interceptor);

    RequestBuilder setCallback(LoginCallback callback);
}
