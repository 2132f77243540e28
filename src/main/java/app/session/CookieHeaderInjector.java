/*
 * Rewrites outgoing requests with session cookies. addHeaders delegates to injectCookies, which
 * reads the psu value and both keys from the Account given at construction. Without an account the
 * result is null, and with any of the three values empty only a User-Agent is added. With all
 * three it sets a Cookie header plus the User-Agent: the bare psu for requests without a body, or
 * a signed cookie built from the body text. handleBody ignores responses and returns null.
 */
package app.session;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.Charset;

import app.account.CookieCodec;
import app.account.UserAgentProvider;

import app.net.ResponseBodyReader;
import app.profile.Account;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

public class CookieHeaderInjector extends ResponseBodyReader {

    public Account sessionInfo;
    public Context appContext;

    public CookieHeaderInjector(Context context, Account account) {
        this.appContext = context.getApplicationContext();
        this.sessionInfo = account;
    }

    @Override
    public String handleBody(String response) {
        return null;
    }

    @Override
    public Request addHeaders(Request request) {
        return injectCookies(request);
    }

    public Request injectCookies(Request request) {
        Request.Builder builder = request.newBuilder();

        String psu = null;
        String serverCert = null;
        String clientCert = null;
        if (sessionInfo != null) {
            psu = sessionInfo.psu;
            serverCert = sessionInfo.publicKey;
            clientCert = sessionInfo.sessionKey;
        } else {
            // Null here, like an empty cookie below, means no rewritten request is produced.
            return null;
        }
        if (TextUtils.isEmpty(psu) || TextUtils.isEmpty(serverCert) || TextUtils.isEmpty(clientCert)) {
            builder.header("User-Agent", UserAgentProvider.getUserAgent());
            return builder.build();
        }

        String cookie = null;
        RequestBody body = request.body();
        if (body == null) {
            cookie = "psu=" + psu;
        } else {
            try {
                // The signed cookie covers the serialized request body
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                // The body's declared charset is used when present, and UTF-8 otherwise.
                Charset charset = Charset.forName("UTF-8");
                MediaType contentType = body.contentType();
                // Any failure in writing the body or signing leaves cookie null, so the method
                // returns null instead of a request without a cookie.
                cookie = CookieCodec.buildSignedCookieDecoded(
                        appContext, serverCert, psu, clientCert,
                        buffer.readString(contentType != null ? contentType.charset(charset) : charset),
                        true);
            } catch (Exception e) {
            }
        }

        if (TextUtils.isEmpty(cookie)) {
            return null;
        }
        builder.header("Cookie", cookie);
        builder.header("User-Agent", UserAgentProvider.getUserAgent());
        return builder.build();
    }
}
