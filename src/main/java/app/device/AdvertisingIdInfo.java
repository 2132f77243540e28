/*
 * Reads the advertising id and the limit-tracking flag by reflection on the Play services client
 * classes, so nothing here links against that library. Any missing class, missing method or
 * failing call ends in false.
 */
package app.device;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class AdvertisingIdInfo {
    public String advertisingId = null;
    public boolean limitAdTracking = false;

    public boolean fetchAdInfo(Context context) {
        // A non-empty id from an earlier successful call short-circuits the lookup.
        if (!TextUtils.isEmpty(this.advertisingId)) {
            return true;
        }
        try {
            Method getInfo = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            Class<?> infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
            Method getId = infoClass.getMethod("getId");
            Method isLimit = infoClass.getMethod("isLimitAdTrackingEnabled");
            this.advertisingId = (String) getId.invoke(info);
            this.limitAdTracking = (Boolean) isLimit.invoke(info);
            return true;
        } catch (Exception e) {
            // Failure leaves an empty id, which does not short-circuit, so the next call tries
            // again.
            this.advertisingId = "";
            return false;
        }
    }
}
