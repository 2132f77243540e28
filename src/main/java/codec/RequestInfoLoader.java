package codec;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

import app.core.SdkFacade;
import app.upload.DeviceRequest;
import app.upload.RequestInfo;

/**
 * Fills a RequestInfo from the request's hooks and the device.
 */
public abstract class RequestInfoLoader {

    public static RequestInfo load(Context context, DeviceRequest request) {
        RequestInfo info = new RequestInfo();
        RequestInfo.DeviceInfo device = info.request;
        device.deviceId = SdkFacade.getDeviceId();
        device.rooted = false;
        device.platformType = 1;
        device.abi = Build.SUPPORTED_64_BIT_ABIS.length > 0 ? 64 : 32;
        device.manufacturer = Build.MANUFACTURER;
        device.model = Build.MODEL;
        device.language = Locale.getDefault().getLanguage();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        device.screenDensity = metrics.densityDpi;
        device.width = metrics.widthPixels;
        device.height = metrics.heightPixels;
        try {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            device.charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        } catch (Exception e) {
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        device.locked = keyguard != null && keyguard.isKeyguardLocked();
        device.sessionId = request.getSerial(context);

        RequestInfo.Details details = info.state;
        details.permissions = request.getPermissions(context);
        details.name = request.getProcessName(context);
        details.version = request.getVersionName();
        details.id = android.os.Process.myPid();
        details.orientation = context.getResources().getConfiguration().orientation;
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(memoryInfo);
            details.totalMemory = memoryInfo.totalMem;
        }
        details.locale = Locale.getDefault().toString();
        details.sdkAppKey = request.getSdkAppKey();
        details.model = Build.MODEL;
        details.code = SdkFacade.getVersionCode();
        details.appName = SdkFacade.getSdkName();
        details.appId = request.getName();
        details.channel = request.getChannel(context);

        RequestInfo.Settings settings = info.config;
        settings.enabled = SdkFacade.isEnabled();
        settings.verbose = SdkFacade.isDebugMode();
        settings.count = 1;
        return info;
    }
}
