package app.upload;

import android.content.Context;

import java.io.IOException;

import app.net2.HttpFetcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * One call of the binary transport (HttpFetcher). The URL is the request's own setting: setUrl,
 * or a subclass's getUrl. HttpFetcher builds the okhttp request in this order: prepare, then
 * url/User-Agent, onStart, isActive, applyHeaders, finish. The request is also an interceptor
 * of the client the call runs on.
 */
public abstract class Request implements Interceptor {
    private final Context context;
    public String url;

    public Request(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setListener(HttpFetcher fetcher) {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The "aistran.server" setting (http://host:port), when given, points a request for an outside
     * host at that server on this machine.
     */
    public HttpUrl buildUrl() {
        HttpUrl url = HttpUrl.get(getUrl());
        String server = System.getProperty("aistran.server");
        if (server == null || "127.0.0.1".equals(url.host()) || "localhost".equals(url.host())) {
            return url;
        }
        HttpUrl to = HttpUrl.get(server);
        return url.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build();
    }

    /** Appended to the User-Agent as "_tag" when not null. */
    public String getTag() {
        return null;
    }

    public String getPath() {
        return "";
    }

    public void prepare() {
    }

    public void onStart(okhttp3.Request.Builder builder) {
    }

    public boolean isActive() {
        return true;
    }

    public void applyHeaders(Context context, okhttp3.Request.Builder builder) {
    }

    public void finish() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
