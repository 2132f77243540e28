/*
 * Reads the "upic" and "opic" values from the response's "data" object into a map, with each value
 * an empty string when absent. Returns null when there is no parsed JSON or no "data" object.
 */
package account.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.net.JsonResponseParser;

public class UserPicLoader extends JsonResponseParser {
    public UserPicLoader(Context context) {
        super(context);
    }

    @Override
    public Map parseResult(String response) {
        if (this.json == null) {
            return null;
        }
        JSONObject optJSONObject = this.json.optJSONObject("data");
        if (optJSONObject == null) {
            return null;
        }
        HashMap hashMap = new HashMap();
        hashMap.put("upic", optJSONObject.optString("upic"));
        hashMap.put("opic", optJSONObject.optString("opic"));
        return hashMap;
    }
}
