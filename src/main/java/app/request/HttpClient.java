/*
 * Makes blocking HTTP calls on one shared OkHttpClient with a 10 s connect timeout and 30 s read
 * and write timeouts. Each call gives back the status code and the whole body read into memory, as
 * an HttpResponse.
 */
package app.request;

import android.util.ArrayMap;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Blocking HTTP for SyncJsonRequest. Method 1 posts the body as JSON, any other method is a GET.
 * An I/O failure gives null; a malformed URL throws IllegalArgumentException.
 */
public class HttpClient {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Created lazily by double-checked locking in getInstance; volatile, so no thread can see a
     * half-built instance.
     */
    public static volatile HttpClient instance;
    public final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    public HttpResponse request(String url, byte[] body, int method, ArrayMap headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (method == 1) {
            // A null body becomes an empty byte array, so method 1 always sends a POST, possibly
            // with zero bytes.
            builder.post(RequestBody.create(body != null ? body : new byte[0], JSON));
        }
        if (headers != null) {
            // Keys and values are turned into strings, so a null value goes out as the text null.
            // header() replaces any earlier value under the same name.
            for (Object entry : headers.entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                builder.header(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
        }
        // try-with-resources closes the response only after its body has been copied into a byte
        // array.
        try (Response response = client.newCall(builder.build()).execute()) {
            ResponseBody responseBody = response.body();
            return new HttpResponse(response.code(), responseBody != null ? responseBody.bytes() : null);
        } catch (IOException e) {
            return null;
        }
    }

    public static class HttpResponse {
        public final int code;
        public final byte[] responseBody;

        public HttpResponse(int code, byte[] responseBody) {
            this.code = code;
            this.responseBody = responseBody;
        }
    }
}
