/*
 * Parses the response's "data" object with BindInfoParser.fromJson, returning null when no JSON
 * was parsed or "data" is missing or not an object.
 */
package account.api;

import android.content.Context;

import org.json.JSONException;

import app.net.JsonResponseParser;
import app.profile.BindInfoParser;

public class UserInfoLoader extends JsonResponseParser {
    public UserInfoLoader(Context context) {
        super(context);
    }

    @Override
    public BindInfoParser parseResult(String response) {
        if (this.json == null) {
            return null;
        }
        try {
            return BindInfoParser.fromJson(this.json.getJSONObject("data"));
        } catch (JSONException unused) {
            return null;
        }
    }
}
