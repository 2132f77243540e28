/*
 * Adds Cookie and User-Agent headers to outgoing requests, taking credentials from the account
 * given at construction or else from AccountManager.queryAccount. When the uid, public key and
 * session key are all non-empty, a bodyless request gets "psu=<uid>". A request with a body gets a
 * cookie that CookieCodec signs over the body's text. Without those credentials, only the
 * User-Agent is set.
 */
package account.api;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.Charset;

import account.AccountManager;
import app.account.AccountUtil;
import app.account.CookieCodec;
import app.account.UserAgentProvider;
import app.net.ResponseBodyReader;
import app.profile.Account;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

public class CookieRequestInterceptor extends ResponseBodyReader {
    public Context appContext;

    public Account account;

    public CookieRequestInterceptor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public CookieRequestInterceptor(Context context, Account account2) {
        this.appContext = context.getApplicationContext();
        this.account = account2;
    }

    @Override
    public Request addHeaders(Request request) {
        String readString;
        Request.Builder newBuilder = request.newBuilder();
        Account account2 = this.account;
        if (account2 == null) {
            // Looked up per request, so the currently stored account is used when none was given.
            account2 = AccountManager.queryAccount(this.appContext);
        }
        String userId = AccountUtil.getUid(account2);
        String token = AccountUtil.getPublicKey(account2);
        String secret = AccountUtil.getSessionKey(account2);
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
            String str = null;
            if (request.body() == null) {
                str = "psu=" + userId;
            } else {
                try {
                    // The body is written into a buffer and decoded in its declared charset, UTF-8
                    // by default, to get the exact text that is signed.
                    Buffer buffer = new Buffer();
                    RequestBody body = request.body();
                    body.writeTo(buffer);
                    Charset forName = Charset.forName("UTF-8");
                    MediaType contentType = body.contentType();
                    if (contentType != null) {
                        forName = contentType.charset(forName);
                    }
                    readString = buffer.readString(forName);
                    str = CookieCodec.buildSignedCookieDecoded(appContext, token, userId, secret, readString, true);
                } catch (Exception e) {
                }
            }
            // If signing threw or gave an empty cookie, null is returned instead of a request
            // without the cookie.
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            newBuilder.header("Cookie", str);
        }
        newBuilder.header("User-Agent", UserAgentProvider.getUserAgent());
        return newBuilder.build();
    }

    @Override
    public String handleBody(String response) {
        return null;
    }
}
