/*
 * Copies nickname and sex from one JSON object: a missing nickname stays null, and a missing or
 * non-numeric sex becomes 0.
 */
package app.profile;

import org.json.JSONObject;

/**
 * Nickname and sex of one bound sign-in (or of the account a deregister answered for).
 */
public class BindInfoParser {
    public String nickname;
    public int sex;

    public static BindInfoParser fromJson(JSONObject data) {
        BindInfoParser info = new BindInfoParser();
        info.nickname = data.optString("nickname", null);
        info.sex = data.optInt("sex");
        return info;
    }
}
