/*
 * On each response, reads cookie values from the headers with CookieCodec.parseCookiesPsf and,
 * when a map comes back, replaces AccountSession's extras. LoginResultLoader takes psu, servertime
 * and psf from those extras. Both hooks return null.
 */
package account.api;

import android.content.Context;

import java.util.Map;

import app.account.CookieCodec;
import app.network.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ExtrasInterceptor implements Interceptor<Request, Response> {
    public Context appContext;

    public ExtrasInterceptor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    @Override
    public Response onResponse(Response response) {
        Map<String, String> parseCookiesPsf = CookieCodec.parseCookiesPsf(response.headers());
        if (parseCookiesPsf != null) {
            AccountSession.getInstance().setExtras(parseCookiesPsf);
            return null;
        }
        return null;
    }

    @Override
    public Request onRequest(Request request) {
        return null;
    }
}
