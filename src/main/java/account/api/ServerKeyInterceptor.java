/*
 * On each response, reads the whole body without consuming it and takes "data.key" as the server
 * cert. It stores that cert in AccountSession and uses it to parse the cookie headers into the
 * session's extras. I/O and JSON errors are swallowed after the buffer is closed, other throwables
 * are rethrown, and both hooks return null.
 */
package account.api;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;

import app.account.AccountUtil;
import app.account.CookieCodec;
import app.network.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerKeyInterceptor implements Interceptor<Request, Response> {
    public Context appContext;

    public ServerKeyInterceptor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Response onResponse(Response response) {
        BufferedSource source = response.body().source();
        Buffer buffer = null;
        try {
            // Asking for Long.MAX_VALUE bytes makes the source buffer the entire body, so the
            // clone below sees all of it.
            source.request(Long.MAX_VALUE);
            buffer = source.getBuffer();
            // Parse a copy so the buffered body itself is left unread.
            String optString = new JSONObject(buffer.clone().readString(response.body().contentType().charset(Charset.forName("UTF-8")))).getJSONObject("data").optString("key");
            // When the response has no "data.key", the value from
            // AccountUtil.getStoredPublicKey becomes the server cert.
            if (TextUtils.isEmpty(optString)) {
                optString = AccountUtil.getStoredPublicKey(this.appContext);
                AccountSession.getInstance().setServerCert(optString);
            } else {
                AccountSession.getInstance().setServerCert(optString);
            }
            // Cookies are parsed with the same key that was stored, so both come from the response
            // or both come from the stored fallback.
            Map<String, String> parseCookies = CookieCodec.parseCookies(response.headers(), optString);
            if (parseCookies != null) {
                AccountSession.getInstance().setExtras(parseCookies);
            }
            buffer.close();
        } catch (IOException unused) {
            if (buffer != null) {
                buffer.close();
            }
        } catch (JSONException unused2) {
            // A body without a "data" object throws JSONException and lands here, so neither the
            // server cert nor the extras are updated.
            if (buffer != null) {
                buffer.close();
            }
        } catch (Throwable th) {
            if (buffer != null) {
                buffer.close();
            }
            throw th;
        }
        return null;
    }

    @Override
    public Request onRequest(Request request) {
        return null;
    }
}
