/*
 * Parses the response's "data" object into a UserInfo with UserInfo.fromJson, returning null when
 * no JSON was parsed or "data" is missing or not an object.
 */
package account.api;

import android.content.Context;

import org.json.JSONException;

import app.net.JsonResponseParser;
import app.profile.UserInfo;

public class ExtraInfoLoader extends JsonResponseParser {
    public ExtraInfoLoader(Context context) {
        super(context);
    }

    @Override
    public UserInfo parseResult(String response) {
        if (this.json == null) {
            return null;
        }
        try {
            return UserInfo.fromJson(this.json.getJSONObject("data"));
        } catch (JSONException unused) {
            return null;
        }
    }
}
