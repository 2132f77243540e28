/*
 * A response parser that ignores the body and returns null for every response.
 */
package account.api;

import android.content.Context;

import app.net.JsonResponseParser;
import app.profile.UserInfo;

public class PlaceholderLoader extends JsonResponseParser {
    public PlaceholderLoader(Context context) {
        super(context);
    }

    @Override
    public UserInfo parseResult(String response) {
        return null;
    }
}
