/*
 * Gates reads of an Account's credential fields on its state fields, so callers get null or false
 * instead of values from an account that fails the check. CookieCodec relies on these getters to
 * reject accounts before signing.
 */
package app.account;

import android.content.Context;
import android.text.TextUtils;

import account.AccountManager;
import app.profile.Account;

public abstract class AccountUtil {

    public static String getStoredPublicKey(Context context) {
        return getPublicKey(AccountManager.queryAccount(context));
    }

    public static String getPublicKey(Account account) {
        // Any credentialState other than 1, or a null account, yields null here and in the uid and
        // session key getters.
        if (account == null || account.credentialState != 1) {
            return null;
        }

        return account.publicKey;
    }

    public static String getUid(Account account) {
        if (account == null || account.credentialState != 1) {
            return null;
        }

        return account.uid;
    }

    public static String getSessionKey(Account account) {
        if (account == null || account.credentialState != 1) {
            return null;
        }

        return account.sessionKey;
    }

    public static boolean hasValidUid(Account account) {
        if (account == null ||
                account.status != 4 ||
                TextUtils.isEmpty(account.uid)) {
            return false;
        }
        return true;
    }

}
