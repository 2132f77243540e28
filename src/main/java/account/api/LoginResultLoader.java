/*
 * Turns a login response into an Account and joins it with the handshake state in AccountSession.
 * The cookie extras give psu, servertime and psf, the client cert becomes the session key and the
 * server cert becomes the public key. parseAccount must run before the new-user flag is read,
 * since it stores that flag from the response. Once the account is complete, a login or register
 * broadcast is sent.
 */
package account.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import org.json.JSONObject;

import account.AccountManager;
import app.account.AccountUtil;
import app.broadcast.AccountBroadcaster;
import app.net.ApiException;
import app.net.JsonResponseParser;
import app.profile.Account;

public class LoginResultLoader extends JsonResponseParser {
    public int accountType;

    public LoginResultLoader(Context context, int accountType) {
        super(context);
        this.accountType = accountType;
    }

    /**
     * A missing "data" or "supa_no", a non-numeric "sex" or "servertime", or any other exception
     * makes this return null rather than a partial account.
     */
    public final Account parseAccount(Context context, JSONObject jSONObject, Map<String, String> map, int accountType) {
        String optString;
        String optString2;
        try {
            Account account2 = new Account();
            JSONObject jSONObject2 = jSONObject.getJSONObject("data");
            String string = jSONObject2.getString("supa_no");
            String optString3 = jSONObject2.optString("uid");
            String str = null;
            // Only account types 3 and 14 keep the returned access token; for other types it stays
            // null.
            if (accountType == 3 || accountType == 14) {
                optString = jSONObject2.optString("access_token");
            } else {
                optString = null;
            }
            String optString4 = jSONObject2.optString("nickname");
            int optInt = jSONObject2.optInt("account_type");
            if (accountType != 14) {
                jSONObject2.optString("email");
            } else {
                TextUtils.isEmpty(jSONObject2.optString("email"));
            }
            if (jSONObject2.has("upic")) {
                optString2 = jSONObject2.getString("upic");
            } else {
                optString2 = null;
            }
            if (jSONObject2.has("bg_pic")) {
                str = jSONObject2.getString("bg_pic");
            }
            int parseInt = jSONObject2.has("sex") ? Integer.parseInt(jSONObject2.getString("sex")) : 1;
            account2.supaNo = string;
            account2.uid = optString3;
            account2.nickName = optString4;
            account2.pictureUrl = optString2;
            account2.bgPicture = str;
            // With no extras map, psu, servertime and psf stay unset.
            if (map != null) {
                account2.psu = map.get("psu");
                if (map.get("servertime") != null) {
                    account2.serverTime = Long.parseLong(map.get("servertime"));
                }
                account2.psf = map.get("psf");
            }
            // The type passed by the caller is stored, not the response's account_type.
            account2.accountType = accountType;
            account2.status = 4;
            account2.credentialState = 1;
            account2.accessToken = optString;
            // A missing new_user counts as 0, so login is the default broadcast.
            AccountSession.getInstance().setNewUser(jSONObject2.optInt("new_user", 0) == 1);
            return account2;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Account parseResult(String response) throws ApiException {
        Account parseAccount = parseAccount(this.context, this.json, AccountSession.getInstance().getExtras(), this.accountType);
        String clientCert = AccountSession.getInstance().getClientCert();
        String serverCert = AccountSession.getInstance().getServerCert();
        if (!AccountUtil.hasValidUid(parseAccount)) {
            throw new ApiException(-4115, "error parse account");
        }
        // An empty client cert leaves the session key unset.
        if (!TextUtils.isEmpty(clientCert)) {
            parseAccount.sessionKey = clientCert;
        }
        // Only a null server cert falls back to the stored account's public key; an empty string
        // is kept. When no account or key is stored, the public key ends up null.
        if (serverCert == null) {
            Account queryAccount = AccountManager.queryAccount(this.context);
            if (queryAccount != null && queryAccount.publicKey != null) {
                serverCert = queryAccount.publicKey;
            } else {
                serverCert = null;
            }
        }
        parseAccount.publicKey = serverCert;
        boolean isNewUser = AccountSession.getInstance().isNewUser();
        String str2 = "org.njord.account.action.LOGIN";
        // The flag was set by the parseAccount call above, so choosing register over login
        // reflects this response.
        if (isNewUser) {
            str2 = "org.njord.account.action.REGISTER";
        }
        AccountBroadcaster.send(this.context, str2);
        return parseAccount;
    }
}
