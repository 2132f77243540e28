/*
 * Resolves a device identifier once per process and keeps it in a static field. Later calls reuse
 * it unless it is still empty.
 */
package app.device;

import android.text.TextUtils;

import app.core.SdkFacade;

public abstract class CachedIdentity {
    public static String cachedId = "";

    /**
     * Tries AdPrefs.getAndId first and falls back to AdPrefs.getAdId. An empty result is stored as
     * well, so the next call runs both lookups again.
     */
    public static String getDeviceId() {
        if (TextUtils.isEmpty(cachedId)) {
            if (TextUtils.isEmpty(cachedId = AdPrefs.getAndId())) {
                cachedId = AdPrefs.getAdId();
            }
            return cachedId;
        }
        return cachedId;
    }

    public static String getAndroidId() {
        // Not cached: each call queries DeviceInfoUtils with the SDK context again.
        return DeviceInfoUtils.getAndroidId(SdkFacade.getContext());
    }
}
