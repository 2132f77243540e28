/*
 * Sends profile changes for the signed-in account through a new HttpEngine for each call. Each
 * method sets a URL from AccountApi, a POST body, a cookie interceptor, a parser and the caller's
 * LoginCallback on the request, then executes it. Field updates use CookieRequestInterceptor with
 * JsonDataParser, and the avatar upload uses SessionCookieInterceptor with UserPicLoader.
 */
package app.profile;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import account.api.AccountApi;
import account.api.CookieRequestInterceptor;
import account.api.SessionCookieInterceptor;
import account.api.UserPicLoader;
import account.login.LoginRequester;
import api.LoginCallback;
import app.net.HttpEngine;
import app.net.HttpEngineFactory;
import app.net.JsonDataParser;

/**
 * Profile changes of the signed-in account: extra fields (user/updateinfo) and the avatar
 * (user/pic, multipart). Both are signed with the stored account.
 */
public class ProfileClient {
    public final Context context;

    public ProfileClient(Context context) {
        // Only the application context is kept, so holding a client never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Sends each entry as a form field (values as text); answers the reply's data as a String.
     */
    public void updateExtras(Map<?, ?> extras, LoginCallback callback) {
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<?, ?> entry : extras.entrySet()) {
            // Entries with a null key or value are dropped instead of being sent as text. Keys
            // that become equal after String.valueOf collide, for example 1 and "1", and only one
            // of them survives.
            if (entry.getKey() != null && entry.getValue() != null) {
                fields.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        HttpEngine engine = HttpEngineFactory.create(context);
        // The whole request is configured on the builder from newRequest before execute sends it.
        engine.newRequest().setUrl(AccountApi.getUpdateInfoUrl(context)).setMethod(LoginRequester.METHOD_POST)
                .setBody(AccountApi.buildMapRequest(context, fields))
                .addInterceptor(new CookieRequestInterceptor(context))
                .setParser(new JsonDataParser(context)).setCallback(callback);
        engine.execute();
    }

    /**
     * Uploads the picture; answers a map with "upic" and "opic". A file whose digest cannot be
     * taken is reported as an error without a request.
     */
    public void uploadAvatar(File file, String picType, LoginCallback callback) {
        Object body;
        try {
            // Building the multipart body can fail before any network work, and that path reports
            // -1 with the exception's message.
            body = AccountApi.uploadPic(context, picType, file);
        } catch (Exception e) {
            // With a null callback the failure is dropped unseen; otherwise onFinish follows
            // onError, so a waiting screen can close.
            if (callback != null) {
                callback.onError(-1, e.getMessage());
                callback.onFinish();
            }
            return;
        }
        HttpEngine engine = HttpEngineFactory.create(context);
        engine.newRequest().setUrl(AccountApi.getPicUrl(context)).setMethod(LoginRequester.METHOD_POST).setBody(body)
                .addInterceptor(new SessionCookieInterceptor(context))
                .setParser(new UserPicLoader(context)).setCallback(callback);
        engine.execute();
    }
}
