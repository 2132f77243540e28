/*
 * Describes a request engine: callers fill the builder returned by newRequest and then call
 * execute to send it.
 */
package app.net;

import api.RequestBuilder;

public interface HttpEngine {
    RequestBuilder newRequest();

    void execute();
}
