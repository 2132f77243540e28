/*
 * Static helpers for device identity and gating. They read the Android ID (cached in memory and in
 * AdPrefs), scan /proc/cpuinfo for a serial, read the GL ES version and combine SdkFacade,
 * FornaxBridge and PrefStore state into one allow check.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.provider.Settings;
import android.text.TextUtils;

import app.core.SdkFacade;
import app.core3.PrefStore;
import fornaxbridge.FornaxBridge;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public abstract class DeviceInfoUtils {
    public static String cachedAndroidId = "";

    public static String getAndroidId(Context context) {
        // When AdPrefs reports an OEM restriction, "" is returned without reading or filling the
        // cache.
        if (AdPrefs.isOemRestricted()) return "";
        if (TextUtils.isEmpty(cachedAndroidId)) {
            // The lookup order is the memory cache, then AdPrefs, then Settings.Secure.
            cachedAndroidId = AdPrefs.getAndId();
            if (TextUtils.isEmpty(cachedAndroidId)) {
                try {
                    cachedAndroidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
                } catch (Exception ignored) {}

                // An empty or null system value is not persisted, so the next call queries again.
                if (TextUtils.isEmpty(cachedAndroidId)) {
                    return cachedAndroidId;
                }
                AdPrefs.saveAndId(cachedAndroidId);
                return cachedAndroidId;
            }
        }
        return cachedAndroidId;
    }

    public static String getDeviceId(Context context) {
        return null;
    }

    public static String getCpuSerial() {
        String result = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/cpuinfo")));
            // At most 99 lines are scanned, and the first line that holds "serial" and has a colon
            // after position 0 wins.
            for (int i = 1; i < 100; i++) {
                String str = br.readLine();
                if (str == null) break;
                String lowerCase = str.toLowerCase(Locale.US);
                int indexOfKey = lowerCase.indexOf("serial");
                int indexOfSep = lowerCase.indexOf(":");
                if (indexOfKey > -1 && indexOfSep > 0) {
                    // The value comes from the lowercased line, so the serial is returned
                    // lower-cased and trimmed; if nothing follows the colon, the result is null.
                    String value = lowerCase.substring(indexOfSep + 1);
                    if (!TextUtils.isEmpty(value)) {
                        result = value.trim();
                    }
                    try {
                        br.close();
                    } catch (IOException ignored) {}
                    return result;
                }
            }
        } catch (IOException e) {
        } catch (Throwable th) {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {}
            }
            throw th;
        }
        if (br != null) {
            try {
                br.close();
            } catch (IOException ignored) {}
        }
        return null;
    }

    /**
     * With the network available, this is true only on the first run and only if it is not the
     * case that Fornax is enabled while the user is inactive; without the network it is always
     * true.
     */
    public static boolean isAllowed() {
        if (SdkFacade.isNetworkAvailable()) {
            if (!SdkFacade.isFirstRun()) {
                return false;
            }
            if (FornaxBridge.isFornaxEnabled() && !PrefStore.isUserActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns "" when the activity service or its configuration info is unavailable.
     */
    public static String getGlEsVersion(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ConfigurationInfo info = am.getDeviceConfigurationInfo();
            if (info != null) {
                return info.getGlEsVersion();
            }
        }
        return "";
    }
}
