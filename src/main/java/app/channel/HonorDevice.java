package app.channel;

import android.os.Build;
import android.text.TextUtils;

import app.sysprop.SystemPropertyReader;

/**
 * Honor-brand devices, and whether they still run EMUI (ro.build.version.emui set).
 */
public abstract class HonorDevice {

    public static boolean isHonorDevice() {
        return "honor".equalsIgnoreCase(Build.BRAND) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean hasEmuiVersion() {
        return !TextUtils.isEmpty(SystemPropertyReader.getInstance().getProperty("ro.build.version.emui"));
    }
}
