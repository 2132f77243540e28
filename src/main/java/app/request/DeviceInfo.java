/*
 * Fills a JSON object with the device's brand, model, OS release, API level and default locale,
 * plus the host package's name and version, using the context that SdkFacade holds.
 */
package app.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.SdkFacade;

/**
 * The device part ("base_info") of a synchronous JSON request.
 */
public final class DeviceInfo {
    /**
     * The only instance, because the constructor is private.
     */
    public static final DeviceInfo INSTANCE = new DeviceInfo();

    private DeviceInfo() {
    }

    public final void fillDeviceJson(JSONObject json) throws JSONException {
        Context context = SdkFacade.getContext();
        json.put("brand", Build.BRAND);
        json.put("model", Build.MODEL);
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("sdk_int", Build.VERSION.SDK_INT);
        json.put("locale", Locale.getDefault().toString());
        json.put("package", context.getPackageName());
        // A failed version lookup is swallowed. version_name and version_code are then left out,
        // while the fields put before them stay.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put("version_name", info.versionName);
            json.put("version_code", info.versionCode);
        } catch (Exception e) {
        }
    }
}
