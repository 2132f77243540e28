/*
 * Contract for turning a response into a FetchResult for a given request.
 */
package parser;

import app.net2.FetchResult;
import app.upload.Request;
import okhttp3.Response;

public interface Parser {

    void setRequest(Request request);

    FetchResult parseRequest(Response response);

}
