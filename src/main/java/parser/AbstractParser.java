/*
 * Base Parser that keeps the current Request and gives subclasses its path each time setRequest is
 * called.
 */
package parser;

import app.upload.Request;

public abstract class AbstractParser implements Parser {

    public Request request;

    @Override
    public final void setRequest(Request request) {
        this.request = request;
        onPathChanged(request.getPath());
    }

    public final Request getRequest() {
        return request;
    }

    /**
     * Should override by subclass
     */
    public void onPathChanged(String path) {
    }
}
