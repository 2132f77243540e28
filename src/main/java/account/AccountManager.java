/*
 * Reads the current account from a content provider and drives account requests around it.
 * queryAccount and isLoggedIn both select rows with ac_status=4, and isLoggedIn caches its answer
 * in the shared static DbProvider.loggedIn. registerIfAbsent, refreshAccount, logout and
 * deregister each start from queryAccount and hand the work to LoginHandler or LoginRequester.
 * logout and deregister wrap the caller's LoginCallback so that a start event goes to LoginStats
 * before the request and an end event with the outcome goes there before the caller hears of it.
 */
package account;

import android.content.Context;
import android.database.Cursor;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;

import account.login.LoginRequester;

import app.account.IoUtils;
import app.account.LoginStats;
import app.profile.Account;
import app.profile.BindInfoParser;

import api.LoginCallback;

import login.LoginHandler;
import login.LoginListener;

import sdk.core.ErrorCode;

import app.error.CodedException;

import org.n.account.core.data.DbProvider;

/** Public API for handle account
 */
public abstract class AccountManager {

    // -- Query --

    // Returns the first account with ac_status=4, or null
    public static Account queryAccount(Context context) {
        Cursor cursor = context.getContentResolver()
                .query(DbProvider.getContentUri(context), null, "ac_status=4", null, null);
        Account ac = null;
        if (cursor != null) {
            try {
                // Only the first matching row is read, even when several rows have ac_status=4.
                if (cursor.moveToFirst()) {
                    ac = Account.fromCursor(cursor);
                }
            } catch (Exception e) {
                // unreadable row: treated as no account
            } finally {
                // Closing in finally releases the cursor on success, on an empty result and when
                // fromCursor throws.
                IoUtils.closeCursor(cursor);
            }
        }
        return ac;
    }

    // The result is cached in DbProvider.loggedIn; a failed query leaves it uncached
    public static boolean isLoggedIn(Context context) {
        // The provider is queried only on the first call or after a failed query; later calls
        // return the cached Boolean.
        if (DbProvider.loggedIn == null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(DbProvider.getContentUri(context), null, "ac_status=4", null, null);
                // A null cursor and an empty result both count as logged out and are cached as
                // FALSE.
                DbProvider.loggedIn = cursor != null && cursor.moveToFirst() ? Boolean.TRUE : Boolean.FALSE;
            } catch (Exception e) {
                // Leaving the cache null makes the next call query again; this call returns false.
                DbProvider.loggedIn = null;
            } finally {
                IoUtils.closeCursor(cursor);
            }
        }
        return DbProvider.loggedIn == null ? false : DbProvider.loggedIn.booleanValue();
    }

    // -- Actions --

    public static void registerIfAbsent(final Context context, LoginListener listener) {
        // Below HONEYCOMB nothing happens, and listener is never called.
        if (!IoUtils.isApiAtLeast(VERSION_CODES.HONEYCOMB)) {
            return;
        }

        // When an account already exists, registration is skipped and listener is not called
        // either.
        final Account ac = queryAccount(context);
        if (ac != null) {
            return;
        }
        try {
            // A CodedException is only printed, so the caller gets no signal that creating the
            // handler failed.
            LoginHandler.LoginFactory.create(context, 11).setCallback(listener);
        } catch (CodedException e) {
            e.printStackTrace();
        }
    }

    // Fetches auth info for the current account when it has none
    public static void refreshAccount(final Context context, final LoginCallback callback) {
        final Account ac = queryAccount(context);
        // With no account, or with authInfo already set, nothing is requested and callback gets no
        // call at all.
        if (ac != null && ac.authInfo == null) {
            // Each event is forwarded only when callback is non-null, so a null callback still
            // gets a fetched account saved.
            new LoginRequester(context).fetchAuthInfo(new LoginCallback<Account>() {
                @Override
                public void onStart() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }

                @Override
                public void onFinish() {
                    if (callback != null) {
                        callback.onFinish();
                    }
                }

                @Override
                public void onSuccess(Account result) {
                    // The fetched account is saved before callback.onSuccess runs.
                    result.save(context);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (callback != null) {
                        callback.onError(code, message);
                    }
                }

            });
        }
    }

    public static void getUserInfo(final Context context, final LoginCallback callback) {
        new LoginRequester(context);
        LoginRequester.getUserInfo(context, callback);
    }

    /**
     * Without a current account, callback gets DEREGISTER_NOT_LOGIN_IN, as in deregister, since
     * the account's accountType and supano are read for the events.
     */
    public static void logout(final Context context, final LoginCallback callback) {
        final Account ac = queryAccount(context);
        if (ac == null) {
            ErrorCode error = ErrorCode.DEREGISTER_NOT_LOGIN_IN;
            if (callback != null) {
                callback.onError(error.getCode(), error.getMessage());
            }
            return;
        }
        // The logged-out mark is made before the request starts, so it stays whatever the
        // request's outcome.
        Account.markLoggedOut(context);
        final Bundle bundle = new Bundle();
        bundle.putString("name_s", "logout");
        // The start event carries only the name, the type name and the action; the end events add
        // a result, plus supano on success or the error code and message on failure.
        bundle.putString("type_s", LoginStats.instance.getTypeName(ac.accountType));
        bundle.putString("action_s", "start");
        LoginStats.instance.reportEvent(bundle);
        // ac is captured as final, so the end events report the type and supano of the account
        // read at the start.
        new LoginRequester(context).logout(ac, new LoginCallback<String>(){
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onSuccess(String result) {
                Bundle bd = new Bundle();
                bd.putString("name_s", "logout");
                bd.putString("type_s", LoginStats.instance.getTypeName(ac.accountType));
                bd.putString("action_s", "end");
                bd.putString("result_s", "success");
                bd.putString("supano_s", ac.supaNo);
                LoginStats.instance.reportEvent(bd);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(int code, String message) {
                Bundle bd = new Bundle();
                bd.putString("name_s", "logout");
                bd.putString("type_s", LoginStats.instance.getTypeName(ac.accountType));
                bd.putString("action_s", "end");
                bd.putString("result_s", "fail");
                bd.putString("error_code_s", String.valueOf(code));
                bd.putString("error_msg_s", message);
                LoginStats.instance.reportEvent(bd);
                // a failure is also reported through onSuccess
                if (callback != null) {
                    // The error message, not a result string, is what callback.onSuccess receives
                    // here.
                    callback.onSuccess(message);
                }
            }

        });
    }

    public static void deregister(final Context context, final LoginCallback callback) {
        // This is the same handling as in logout: onError with DEREGISTER_NOT_LOGIN_IN, and no
        // stats event is reported.
        final Account ac = queryAccount(context);
        if (ac == null) {
            ErrorCode error = ErrorCode.DEREGISTER_NOT_LOGIN_IN;
            String message = error.getMessage();
            if (callback != null) {
                callback.onError(error.getCode(), message);
            }
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putString("name_s", "deregister");
        bundle.putString("type_s", LoginStats.instance.getTypeName(ac.accountType));
        bundle.putString("action_s", "start");
        LoginStats.instance.reportEvent(bundle);
        // LoginRequester.deregister takes only the callback, and unlike logout, no local state
        // changes before the reply arrives.
        new LoginRequester(context).deregister(new LoginCallback<BindInfoParser>(){
            // onStart and onFinish are not passed on to callback.
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(BindInfoParser result) {
                Bundle bd = new Bundle();
                bd.putString("name_s", "deregister");
                bd.putString("type_s", LoginStats.instance.getTypeName(ac.accountType));
                bd.putString("action_s", "end");
                bd.putString("result_s", "success");
                bd.putString("supano_s", ac.supaNo);
                LoginStats.instance.reportEvent(bd);

                // Local account data is cleared only on success, after the end event has read
                // ac.accountType and ac.supaNo; a failed deregister leaves it in place.
                Account.clear(context);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(int code, String message) {
                Bundle bd = new Bundle();
                bd.putString("name_s", "deregister");
                bd.putString("type_s", LoginStats.instance.getTypeName(ac.accountType));
                bd.putString("action_s", "end");
                bd.putString("result_s", "fail");
                bd.putString("error_code_s", String.valueOf(code));
                bd.putString("error_msg_s", message);
                LoginStats.instance.reportEvent(bd);
                if (callback != null) {
                    // Failures reach the caller through onError here, unlike in logout.
                    callback.onError(code, message);
                }
            }

        });
    }

}
