/*
 * Builds and runs the account HTTP calls. Each public method creates a new engine from
 * HttpEngineFactory and chains one request with a URL and body from AccountApi. It adds the
 * interceptors that call needs, picks the reply parser, attaches the caller's callback and then
 * calls execute. The unsigned login paths share the private login helper, which adds the
 * server-key and extras interceptors and a LoginResultLoader for the given account type. Calls
 * share nothing but the stored application context. The phone flow still needs requestVerifyCode
 * to finish first, because loginByVerifyCode is signed with the account that step returned.
 */
package account.login;

import android.content.Context;

import account.AccountManager;
import account.api.AccountApi;
import account.api.CookieRequestInterceptor;
import account.api.ExtraInfoLoader;
import account.api.ExtrasInterceptor;
import account.api.LoginResultLoader;
import account.api.ServerKeyInterceptor;
import account.api.UserInfoLoader;
import api.LoginCallback;
import app.net.HttpEngine;
import app.net.HttpEngineFactory;
import app.net.JsonDataParser;
import app.profile.Account;

/**
 * Sends the account requests: each call builds one POST on its own engine with the AccountApi URL
 * and body, the interceptors it needs (signing cookie, server key, cookie extras) and the parser
 * of its reply. Login requests carry a fresh client key ("cr") and take the server key from the
 * reply; signed requests need a stored (or given) account.
 */
public class LoginRequester {
    /**
     * Every request in this class passes this value to setMethod.
     */
    public static final int METHOD_POST = 17;

    public final Context context;

    public LoginRequester(Context context) {
        // The application context is kept instead of the one passed in, so a requester that
        // outlives an activity does not hold on to that activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The signed-in user's profile (user/getinfo) as UserInfo.
     */
    public static void getUserInfo(Context context, LoginCallback callback) {
        // Static, so it uses the context exactly as given rather than its application context. The
        // cookie interceptor is built from the context alone, unlike logout, which passes an
        // explicit account.
        HttpEngine engine = HttpEngineFactory.create(context);
        engine.newRequest().setUrl(AccountApi.getUserInfoUrl(context)).setMethod(METHOD_POST)
                .setBody(AccountApi.buildDefaultRequest(context))
                .addInterceptor(new CookieRequestInterceptor(context))
                .setParser(new ExtraInfoLoader(context)).setCallback(callback);
        engine.execute();
    }

    /**
     * Fetches the cookie of the stored account again (user/retrive_cookie) and answers the account
     * the reply describes.
     */
    public void fetchAuthInfo(LoginCallback<Account> callback) {
        // Null when no account is stored. In that case the cookie interceptor receives null and
        // the parser falls back to type 11, the type register uses.
        Account account = AccountManager.queryAccount(context);
        HttpEngine engine = HttpEngineFactory.create(context);
        engine.newRequest().setUrl(AccountApi.getRetrieveCookieUrl(context)).setMethod(METHOD_POST)
                .setBody(AccountApi.buildDefaultRequest(context))
                .addInterceptor(new CookieRequestInterceptor(context, account))
                .addInterceptor(new ServerKeyInterceptor(context))
                .addInterceptor(new ExtrasInterceptor(context))
                .setParser(new LoginResultLoader(context, account == null ? 11 : account.accountType))
                .setCallback(callback);
        engine.execute();
    }

    /**
     * Logs the given account out on the server (user/logout). It is signed with that account,
     * since the stored one is already marked logged out.
     */
    public void logout(Account account, LoginCallback<String> callback) {
        HttpEngine engine = HttpEngineFactory.create(context);
        // The reply goes to a plain JsonDataParser rather than a LoginResultLoader, so no account
        // is built from it; the callback is typed for a String result.
        engine.newRequest().setUrl(AccountApi.getLogoutUrl(context)).setMethod(METHOD_POST)
                .setBody(AccountApi.buildDefaultRequest(context))
                .addInterceptor(new CookieRequestInterceptor(context, account))
                .setParser(new JsonDataParser(context)).setCallback(callback);
        engine.execute();
    }

    /**
     * Deletes the stored account on the server (user/deregister).
     */
    public void deregister(LoginCallback<app.profile.BindInfoParser> callback) {
        HttpEngine engine = HttpEngineFactory.create(context);
        engine.newRequest().setUrl(AccountApi.getDeregisterUrl(context)).setMethod(METHOD_POST)
                .setBody(AccountApi.buildDefaultRequest(context))
                .addInterceptor(new CookieRequestInterceptor(context))
                .setParser(new UserInfoLoader(context)).setCallback(callback);
        engine.execute();
    }

    /**
     * Logs in with a one-time code (account type 14).
     */
    public void loginByAuthCode(String code, String signKey, LoginCallback callback) {
        // Type 14 is passed only to the parser; the body builder receives the code and signKey.
        login(AccountApi.getRegisterUrl(context), AccountApi.buildAuthCodeLoginRequest(context, code, signKey), 14, callback);
    }

    /**
     * Logs in (or, with bind, binds to the stored account) with a sign-in provider's token.
     */
    public void loginByToken(String token, boolean bind, int accountType, String signKey, LoginCallback callback) {
        HttpEngine engine = HttpEngineFactory.create(context);
        // With bind, the bind URL is used and the cookie interceptor is added. Without it, the
        // register URL is used and null is passed in place of that interceptor. accountType goes
        // both into the body and to the parser.
        engine.newRequest().setUrl(bind ? AccountApi.getBindUrl(context) : AccountApi.getRegisterUrl(context))
                .setMethod(METHOD_POST)
                .setBody(AccountApi.buildTokenRequest(context, accountType, token, bind, signKey))
                .addInterceptor(bind ? new CookieRequestInterceptor(context) : null)
                .addInterceptor(new ServerKeyInterceptor(context))
                .addInterceptor(new ExtrasInterceptor(context))
                .setParser(new LoginResultLoader(context, accountType)).setCallback(callback);
        engine.execute();
    }

    /**
     * First step of phone login (user/verifycode): the server sends a code to the phone and
     * answers the pending account with its key, which signs the second step.
     */
    public void requestVerifyCode(String phone, int accountType, String signKey, String nationCode, LoginCallback callback) {
        // The same accountType is written into the body and handed to the parser that builds the
        // pending account from the reply.
        login(AccountApi.getVerifyCodeUrl(context), AccountApi.buildMobileLoginRequest(context, accountType, phone, signKey, nationCode), accountType, callback);
    }

    /**
     * Second step of phone login (user/bind): the code, signed with the account of the first step.
     */
    public void loginByVerifyCode(Account session, String code, boolean bind, int accountType, LoginCallback callback) {
        HttpEngine engine = HttpEngineFactory.create(context);
        // This call has no ServerKeyInterceptor, unlike the other login calls. It is signed with
        // the session passed in rather than a stored account, and the reply is still read by
        // LoginResultLoader.
        engine.newRequest().setUrl(AccountApi.getBindUrl(context)).setMethod(METHOD_POST)
                .setBody(AccountApi.buildCodeBindRequest(context, accountType, code, bind))
                .addInterceptor(new CookieRequestInterceptor(context, session))
                .addInterceptor(new ExtrasInterceptor(context))
                .setParser(new LoginResultLoader(context, accountType)).setCallback(callback);
        engine.execute();
    }

    /**
     * Logs in with the code a sign-in provider handed back (e.g. WeChat, type 9).
     */
    public void loginByCode(String code, int accountType, LoginCallback callback) {
        login(AccountApi.getRegisterUrl(context), AccountApi.buildCodeLoginRequest(context, code, accountType), accountType, callback);
    }

    /**
     * Registers a new anonymous account (type 11).
     */
    public void register(LoginCallback callback) {
        // The request goes to the register URL with a key-need body, and its reply is parsed as a
        // type-11 account.
        login(AccountApi.getRegisterUrl(context), AccountApi.buildKeyNeedRequest(context, "1"), 11, callback);
    }

    /**
     * Shared by loginByAuthCode, requestVerifyCode, loginByCode and register. It adds no cookie
     * interceptor, because these requests run before any account exists to sign with.
     */
    private void login(String url, Object body, int accountType, LoginCallback callback) {
        HttpEngine engine = HttpEngineFactory.create(context);
        engine.newRequest().setUrl(url).setMethod(METHOD_POST).setBody(body)
                .addInterceptor(new ServerKeyInterceptor(context))
                .addInterceptor(new ExtrasInterceptor(context))
                .setParser(new LoginResultLoader(context, accountType)).setCallback(callback);
        engine.execute();
    }
}
