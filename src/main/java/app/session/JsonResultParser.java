package app.session;

import android.content.Context;

import account.api.LoginResultLoader;

import app.net.ApiException;
import app.profile.Account;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResultParser extends LoginResultLoader {

    public JsonResultParser(Context context, int mode) {
        super(context, mode);
    }

    /**
     * Stores sync, rejects a null or empty payload, and throws for any nonzero
     * error_code. A missing error_code defaults to -4112 and passes like 0.
     */
    @Override
    public Account parse(boolean sync, String payload) throws ApiException {
        this.sync = sync;
        if (payload == null || payload.isEmpty()) {
            throw new ApiException(-4115, "result is null");
        }
        try {
            json = new JSONObject(payload);
            errorCode = json.optInt("error_code", -4112);
            errorMsg = json.optString("error_msg");
            if (errorCode != 0 && errorCode != -4112) {
                throw new ApiException(errorCode, errorMsg);
            }
        } catch (JSONException e) {
            // Malformed JSON maps to the same code as an empty payload, but with an empty message.
            throw new ApiException(-4115, "");
        }
        return parseResult(payload);
    }
}
