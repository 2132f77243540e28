/*
 * Builds an Account from the current AccountSession rather than from the response text, which
 * parseResult ignores. psu comes from the session extras, and the client key is copied only when
 * non-empty. The server key comes from the session or, if that is null, from the stored account.
 * An empty but non-null server key is kept as it is.
 */
package app.session;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import account.AccountManager;
import account.api.AccountSession;

import app.net.JsonResponseParser;
import app.profile.Account;

public class SessionResultBuilder extends JsonResponseParser {

    public SessionResultBuilder(Context context) {
        super(context);
    }

    @Override
    public Account parseResult(String response) {
        Account acc = new Account();

        Map extras = AccountSession.getInstance().getExtras();
        if (extras != null) {
            acc.psu = (String) extras.get("psu");
        }

        String clientCert = AccountSession.getInstance().getClientCert();
        String serverCert = AccountSession.getInstance().getServerCert();
        if (!TextUtils.isEmpty(clientCert)) {
            acc.sessionKey = clientCert;
        }
        if (serverCert == null) {
            Account stored = AccountManager.queryAccount(context);
            if (stored != null && stored.publicKey != null) {
                serverCert = stored.publicKey;
            }
        }
        acc.publicKey = serverCert;
        return acc;
    }
}
