/*
 * Turns account, address, binding-profile, education and user-info objects into string-keyed maps,
 * builds a sorted query string from a map, and sends success or error events to a Flutter event
 * sink. Each fill method writes fixed keys into the map it is given and returns that same map.
 * Each to method first picks the target map: a new ArrayMap when bit 0 of the mask is set,
 * otherwise the caller's map. fillUserInfoMap nests the address, education and binding maps by
 * calling the to methods with mask 1. The async reply methods run the sink call on the bolts
 * UI-thread executor.
 */
package pandora.account;

import android.util.ArrayMap;

import app.profile.Account;
import app.profile.AddressParser;
import app.profile.BindInfoParser;
import app.profile.EducationParser;
import app.profile.UserInfo;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.text.StringsKt;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import bolts.Task;

public abstract class AccountMapper {

    /**
     * Writes sixteen account fields into map and returns the same instance, so map must be
     * non-null; a key already present is overwritten. Several keys differ from the field names:
     * loginType comes from accountType, accountStatus from status and sessionStatus from
     * credentialState.
     */
    public static final Map<String, Object> fillAccountMap(Account account, ArrayMap<String, Object> map) {
        map.put("localId", account.localId);
        map.put("supaNo", account.supaNo);
        map.put("uid", account.uid);
        map.put("loginType", account.accountType);
        map.put("nickName", account.nickName);
        map.put("pictureUrl", account.pictureUrl);
        map.put("accessToken", account.accessToken);
        map.put("accountStatus", account.status);
        map.put("sessionStatus", account.credentialState);
        map.put("sid", account.sid);
        map.put("identity", account.identity);
        map.put("serverTime", account.serverTime);
        map.put("random", account.random);
        map.put("bgPicture", account.bgPicture);
        map.put("sourceApp", account.sourceApp);
        map.put("webToken", account.webToken);
        return map;
    }

    /**
     * The cityTown field is stored under the snake-case key "city_town", unlike the other
     * camel-case keys.
     */
    public static final Map<String, Object> fillAddressMap(AddressParser address2, ArrayMap<String, Object> map) {
        map.put("countryCode", address2.countryCode);
        map.put("address", address2.address);
        map.put("city_town", address2.cityTown);
        map.put("zipCode", address2.zipCode);
        map.put("neighborhood", address2.neighborhood);
        return map;
    }

    /**
     * Only nickname and sex are copied from the binding info.
     */
    public static final Map<String, Object> fillProfileMap(BindInfoParser bindInfo, ArrayMap<String, Object> map) {
        map.put("nickname", bindInfo.nickname);
        map.put("sex", bindInfo.sex);
        return map;
    }

    public static final Map<String, Object> fillEducationMap(EducationParser education, ArrayMap<String, Object> map) {
        map.put("university", education.university);
        map.put("highSchool", education.highSchool);
        return map;
    }

    /**
     * Scalar fields are put first; nested values are added only when present, so a null address,
     * education or hobby list leaves its key out of the map.
     */
    public static final Map<String, Object> fillUserInfoMap(UserInfo userInfo, ArrayMap<String, Object> map) {
        map.put("mSupaNo", userInfo.mSupaNo);
        map.put("mUserType", userInfo.mUserType);
        map.put("mLoginType", userInfo.mLoginType);
        map.put("mGender", userInfo.mGender);
        map.put("mUserName", userInfo.mUserName);
        map.put("mNickName", userInfo.mNickName);
        map.put("mPictureUrl", userInfo.mPictureUrl);
        map.put("mBGPictureUrl", userInfo.mBGPictureUrl);
        map.put("mEmail", userInfo.mEmail);
        map.put("mMobile", userInfo.mMobile);
        map.put("mSelfInfo", userInfo.mSelfInfo);
        map.put("mBirthyDate", userInfo.mBirthyDate);
        map.put("mWorkExp", userInfo.mWorkExp);
        map.put("mUserState", userInfo.mUserState);
        AddressParser mAddress = userInfo.mAddress;
        if (mAddress != null) {
            map.put("mAddress", toAddressMap(mAddress, null, 1, null));
        }

        EducationParser mEducation = userInfo.mEducation;
        if (mEducation != null) {
            map.put("mEducation", toEducationMap(mEducation, null, 1, null));
        }

        List mHobbies = userInfo.mHobbies;
        if (mHobbies != null) {
            // Joins the hobbies with commas, so ["a","b"] becomes "a,b" and an empty list becomes
            // the empty string; each element must be a CharSequence.
            map.put("mHobbies", String.join(",", (Iterable) mHobbies));
        }

        // Binding entries go into their own map under the same keys, and that map is stored even
        // when it is empty.
        ArrayMap<String, Object> bindInfoMap = new ArrayMap<>();
        // mBindInfoMap is dereferenced without a null check, so it must be non-null.
        for (String key : (Set<String>) userInfo.mBindInfoMap.keySet()) {
            BindInfoParser bindInfo = (BindInfoParser) userInfo.mBindInfoMap.get(key);
            // A key whose value is null is skipped, so it is absent from the nested map.
            if (bindInfo != null) {
                bindInfoMap.put(key, toProfileMap(bindInfo, null, 1, null));
            }
        }

        map.put("mBindInfoMap", bindInfoMap);

        return map;
    }

    /**
     * Bit 0 of defaultsMask decides the target map: with mask 1 the passed map is ignored and a
     * new ArrayMap is filled; with mask 0 the caller's map is filled and must be non-null.
     */
    public static Map toAccountMap(Account account, ArrayMap map, int defaultsMask, Object marker) {
        if ((defaultsMask & 1) != 0) {
            map = new ArrayMap();
        }

        return fillAccountMap(account, map);
    }

    /**
     * Chooses the target map with the same mask rule as toAccountMap, then fills it with the
     * address fields.
     */
    public static Map toAddressMap(AddressParser address, ArrayMap map, int defaultsMask, Object marker) {
        if ((defaultsMask & 1) != 0) {
            map = new ArrayMap();
        }

        return fillAddressMap(address, map);
    }

    public static Map toProfileMap(BindInfoParser bindInfo, ArrayMap map, int defaultsMask, Object marker) {
        if ((defaultsMask & 1) != 0) {
            map = new ArrayMap();
        }

        return fillProfileMap(bindInfo, map);
    }

    public static Map toEducationMap(EducationParser education, ArrayMap map, int defaultsMask, Object marker) {
        if ((defaultsMask & 1) != 0) {
            map = new ArrayMap();
        }

        return fillEducationMap(education, map);
    }

    public static Map toUserInfoMap(UserInfo userInfo, ArrayMap map, int defaultsMask, Object marker) {
        if ((defaultsMask & 1) != 0) {
            map = new ArrayMap();
        }

        return fillUserInfoMap(userInfo, map);
    }

    /**
     * Sorts the keys in natural order and joins the entries as key=value pairs separated by &, so
     * {b=2, a=1} gives "a=1&b=2". Keys must be mutually comparable Strings, and a null value
     * prints as "null". A null map gives null, and an empty map gives the empty string.
     */
    public static final String toQueryString(Map map) {
        if (map == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            ArrayList keys = new ArrayList(map.keySet());
            CollectionsKt.sort((List)keys);

            int size = keys.size();

            for(int index = 0; index < size; ++index) {
                String key = (String) keys.get(index);
                builder.append(key).append("=").append(map.get(key)).append("&");
            }

            // Only the single & after the last pair is removed.
            return StringsKt.removeSuffix(builder, "&").toString();
        }
    }

    /**
     * Queues sink.success on the UI thread, because Flutter expects sink calls there, and returns
     * the Task that runs it.
     */
    public static final Task successAsync(EventChannel.EventSink sink, Object value) {
        return Task.call(() -> {
            return replySuccess(sink, value);
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static final Unit replySuccess(EventChannel.EventSink sink, Object value) {
        sink.success(value);
        return Unit.INSTANCE;
    }

    /**
     * Queues sink.error with the code, message and details on the UI thread in the same way as
     * successAsync.
     */
    public static final Task errorAsync(EventChannel.EventSink sink, String errorCode, String errorMessage, Object errorDetails) {
        return Task.call(() -> {
            return replyError(sink, errorCode, errorMessage, errorDetails);
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static final Unit replyError(EventChannel.EventSink sink, String errorCode, String errorMessage, Object errorDetails) {
        sink.error(errorCode, errorMessage, errorDetails);
        return Unit.INSTANCE;
    }
}
