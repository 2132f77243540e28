/*
 * Signs outgoing requests with a Cookie header built from the stored account's uid, public key and
 * session key. For a request with a body, the signed text is not the body itself but the form
 * string saved in AccountSession under the request's URL, as uploadPic does. That entry is removed
 * once used. If a credential is missing, no saved string exists or signing fails, null is
 * returned; otherwise both the Cookie and User-Agent headers are set.
 */
package account.api;

import android.content.Context;
import android.text.TextUtils;

import account.AccountManager;
import app.account.AccountUtil;
import app.account.CookieCodec;
import app.account.UserAgentProvider;
import app.net.ResponseBodyReader;
import app.profile.Account;
import okhttp3.Request;

public class SessionCookieInterceptor extends ResponseBodyReader {
    public Context appContext;

    public SessionCookieInterceptor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Request addHeaders(Request request) {
        String str;
        Request.Builder newBuilder = request.newBuilder();
        Account queryAccount = AccountManager.queryAccount(this.appContext);
        String userId = AccountUtil.getUid(queryAccount);
        String token = AccountUtil.getPublicKey(queryAccount);
        String secret = AccountUtil.getSessionKey(queryAccount);
        // Unlike CookieRequestInterceptor, missing credentials give null instead of a request with
        // only a User-Agent.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            return null;
        }
        if (request.body() == null) {
            str = "psu=" + userId;
        } else {
            str = null;
            try {
                // The body to sign was stored under the request URL when the request was built.
                String str2 = AccountSession.getInstance().getString(request.url().toString());
                if (!TextUtils.isEmpty(str2)) {
                    str = CookieCodec.buildSignedCookieDecoded(this.appContext, token, userId, secret, str2, true);
                    // Removed after signing, so a saved string signs only one request.
                    AccountSession.getInstance().remove(request.url().toString());
                }
            } catch (Exception unused) {
            }
        }
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        newBuilder.header("Cookie", str);
        newBuilder.header("User-Agent", UserAgentProvider.getUserAgent());
        return newBuilder.build();
    }

    @Override
    public String handleBody(String response) {
        return null;
    }
}
