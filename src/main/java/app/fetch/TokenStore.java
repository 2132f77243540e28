/*
 * Turns an HTTP reply body into a FetchResponse wrapped in a FetchResult. A caller hands in a
 * Request through setRequest and then calls parseRequest with the response. Any failure while
 * reading or parsing becomes an error FetchResult rather than an exception.
 */
package app.fetch;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.net2.FetchResult;
import app.upload.Request;
import okhttp3.Response;
import parser.Parser;

/** Reads the keyword sync reply ({token, text, crc32, keywords{}}) into a FetchResponse. */
public class TokenStore implements Parser {
    public final Context context;
    public Request request;

    public TokenStore(Context context) {
        this.context = context;
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
    }

    @Override
    public FetchResult parseRequest(Response response) {
        try {
            // Reads the whole body as one string, which consumes it, so nothing else may read the
            // body before this.
            JSONObject json = new JSONObject(response.body().string());
            FetchResponse reply = new FetchResponse();
            reply.token = json.optString("token", null);
            reply.text = json.optString("text", null);
            // Missing keys leave token and text null and the checksum 0, so a missing crc32 cannot
            // be told apart from one equal to 0.
            reply.keywordCrc32 = json.optInt("crc32", 0);
            JSONObject keywords = json.optJSONObject("keywords");
            // Without a keywords object, reply.keywords keeps whatever FetchResponse starts with;
            // each present value is taken as text.
            if (keywords != null) {
                Map<String, String> map = new HashMap<>();
                Iterator<String> keys = keywords.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, keywords.optString(key));
                }
                reply.keywords = map;
            }
            return new FetchResult(reply);
        } catch (Exception e) {
            // -1 marks the failure, and the HTTP status goes along so a caller still sees, for
            // example, a 500 whose body was not JSON.
            return new FetchResult(-1, response.code(), e);
        }
    }
}
