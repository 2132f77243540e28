/*
 * Builds a profile object from a user/getinfo data object in one pass. Flat fields are copied
 * first, with null or 0 for missing keys. Then address, education, hobbies and bind_info are read
 * by their own parsers when they are present. nick and headImgUrl are copies of nickname and upic,
 * the two values Account.updateUserInfo takes.
 */
package app.profile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The user profile from user/getinfo ("data" object). nick and headImgUrl carry the two values a
 * profile change writes back into the stored account.
 */
public class UserInfo {
    public String uid;
    public String nick;
    public String headImgUrl;

    public String mSupaNo;
    public int mUserType;
    public int mLoginType;
    public int mGender;
    public String mUserName;
    public String mNickName;
    public String mPictureUrl;
    public String mBGPictureUrl;
    public String mEmail;
    public String mMobile;
    public String mSelfInfo;
    public String mBirthyDate;
    public String mWorkExp;
    public int mUserState;
    public AddressParser mAddress;
    public EducationParser mEducation;
    public List<String> mHobbies;
    /**
     * Starts as an empty map, so lookups need no null check even when bind_info is absent.
     */
    public Map<String, BindInfoParser> mBindInfoMap = new HashMap<>();

    public static UserInfo fromJson(JSONObject data) {
        UserInfo user = new UserInfo();
        user.uid = data.optString("uid", null);
        user.mSupaNo = data.optString("supa_no", null);
        user.mUserType = data.optInt("user_type");
        user.mLoginType = data.optInt("account_type");
        // Missing or non-numeric numbers become 0, so 0 also stands for unknown in gender, the
        // types and the state.
        user.mGender = data.optInt("sex");
        user.mUserName = data.optString("username", null);
        user.mNickName = data.optString("nickname", null);
        user.mPictureUrl = data.optString("upic", null);
        user.mBGPictureUrl = data.optString("bg_pic", null);
        user.mEmail = data.optString("email", null);
        user.mMobile = data.optString("mobile", null);
        user.mSelfInfo = data.optString("self_info", null);
        user.mBirthyDate = data.optString("birthday", null);
        user.mWorkExp = data.optString("work_exp", null);
        user.mUserState = data.optInt("user_state");
        // Copied after nickname and upic are read; they are plain copies, so changing mNickName
        // later leaves nick as it was.
        user.nick = user.mNickName;
        user.headImgUrl = user.mPictureUrl;
        // address and education stay null when the key is missing or is not an object.
        JSONObject address = data.optJSONObject("address");
        if (address != null) {
            user.mAddress = AddressParser.fromJson(address);
        }
        JSONObject education = data.optJSONObject("education");
        if (education != null) {
            user.mEducation = EducationParser.fromJson(education);
        }
        JSONArray hobbies = data.optJSONArray("hobbies");
        // hobbies stays null without the key, while an empty array gives an empty list; items that
        // are not strings are kept as their text.
        if (hobbies != null) {
            user.mHobbies = new ArrayList<>();
            for (int i = 0; i < hobbies.length(); i++) {
                user.mHobbies.add(hobbies.optString(i));
            }
        }
        JSONObject bindInfo = data.optJSONObject("bind_info");
        if (bindInfo != null) {
            Iterator<String> keys = bindInfo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = bindInfo.optJSONObject(key);
                // An entry that is not an object is stored with a null value, so containsKey is
                // true while get returns null.
                user.mBindInfoMap.put(key, item == null ? null : BindInfoParser.fromJson(item));
            }
        }
        return user;
    }
}
