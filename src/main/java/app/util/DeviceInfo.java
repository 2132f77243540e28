package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import app.network.NetworkUtils;

public abstract class DeviceInfo {

    /** "<package>/<versionName> <system agent>"; HttpFetcher appends "_<tag>". */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
        }
        return context.getPackageName() + "/" + version + " " + NetworkUtils.getUserAgentForDevice(context);
    }
}
