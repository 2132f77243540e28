package app.device;

import android.content.SharedPreferences;
import android.os.Build;

import app.core.SdkFacade;
import app.core3.ChannelReader;
import app.core3.PrefStore;
import fornaxbridge.FornaxBridge;

/**
 * Reads and writes SDK shared preferences and tests device brand and channel.
 */
public abstract class AdPrefs {
    public static String getAdId() {
        return SdkFacade.getContext().getSharedPreferences(PrefsNameProvider.getPrefsName(SdkFacade.getContext()), 0).getString("key_adid", "");
    }

    /**
     * The stored value is transformed with key 200. saveAndId writes it with the same call and
     * key, so both sides must change together.
     */
    public static String getAndId() {
        return XorStringUtils.xorWithKey(SdkFacade.getContext().getSharedPreferences(PrefsNameProvider.getPrefsName(SdkFacade.getContext()), 0).getString("key_and", ""), 200);
    }

    public static void saveAndId(String str) {
        String xorWithKey = XorStringUtils.xorWithKey(str, 200);
        SharedPreferences.Editor edit = SdkFacade.getContext().getSharedPreferences(PrefsNameProvider.getPrefsName(SdkFacade.getContext()), 0).edit();
        edit.putString("key_and", xorWithKey);
        edit.apply();
    }

    public static boolean isXiaomiDevice() {
        String str = Build.BRAND;
        // A channel ending in "013" counts the same as the two brand names.
        return "xiaomi".equalsIgnoreCase(str) || "redmi".equalsIgnoreCase(str) || ChannelReader.getChannel(SdkFacade.getContext()).endsWith("013");
    }

    public static boolean isHuaweiDevice() {
        String str = Build.BRAND;
        return "huawei".equalsIgnoreCase(str) || "honor".equalsIgnoreCase(str);
    }

    /**
     * The order matters. With no network or a version mismatch the result is false before the
     * bridge flag is checked. A positive "nrf_act_u_csn_ud" count turns off the brand and channel
     * match.
     */
    public static boolean isOemRestricted() {
        if (!SdkFacade.isNetworkAvailable()) {
            return false;
        }
        if (!PackageInfoUtils.isSameVersion()) {
            return false;
        }
        if (FornaxBridge.isFornaxEnabled()) {
            return true;
        }
        if (PrefStore.getLong3("nrf_act_u_csn_ud", 0L) > 0) {
            return false;
        }
        String str = Build.BRAND;
        return "xiaomi".equalsIgnoreCase(str) || "redmi".equalsIgnoreCase(str) || ChannelReader.getChannel(SdkFacade.getContext()).endsWith("013") || "oppo".equalsIgnoreCase(str) || "oneplus".equalsIgnoreCase(str) || ChannelReader.getChannel(SdkFacade.getContext()).endsWith("015");
    }
}
