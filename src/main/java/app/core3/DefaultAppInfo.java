/*
 * Holds the app facts behind AppInfo in one process-wide instance. It is filled either by
 * initAppInfo with values the app passes, or by loadAppMetaData from the manifest and package
 * info. Both paths read meta-data for app id, secret, SDK name, channel id and test mode, then
 * call recordStart, which swaps the stored start times for this launch's. Install and update times
 * are read from the package manager on each call. Device id, model, brand and language come from
 * PrefStore and the platform.
 */
package app.core3;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.List;

/**
 * The app facts SdkFacade serves: what the app hands to SdkFacade.init (or its manifest
 * meta-data through loadAppMetaData), the package's install times and the start times kept in
 * the "sdk_app_info" preferences.
 */
public final class DefaultAppInfo implements AppInfo {

    private static final DefaultAppInfo INSTANCE = new DefaultAppInfo();

    private Application application;
    private int versionCode;
    private String versionName;
    private boolean debug;
    private String channel;
    /**
     * psctl and pscta are only ever compared with zero, by isEnabled and isAutoTracking.
     */
    private int psctl;
    private int pscta;
    private String appId;
    private String appSecret;
    private String sdkName;
    private String channelId;
    private boolean testMode;
    private boolean firstRun;
    private long startTime;
    private long lastStartTime;
    private long lastSeen;
    private final List plugins = new ArrayList();

    public static DefaultAppInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Arguments are stored first, and readMetaData only adds the keys it reads. Channel and debug
     * keep the argument values here, unlike in loadAppMetaData.
     */
    public void initAppInfo(Application application, int versionCode, String versionName, boolean debug,
                            String channel, int psctl, int pscta) {
        this.application = application;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.debug = debug;
        this.channel = channel;
        this.psctl = psctl;
        this.pscta = pscta;
        readMetaData(application);
        recordStart(application);
    }

    /** Fills the facts from the manifest's meta-data and package info instead of arguments. */
    public void loadAppMetaData(Context context) {
        // packageInfo below reads this field, so it must be set first.
        this.application = (Application) context.getApplicationContext();
        Bundle meta = readMetaData(context);
        PackageInfo info = packageInfo();
        if (info != null) {
            versionCode = info.versionCode;
            versionName = info.versionName;
        }
        if (meta != null) {
            // Meta-data channel and debug override earlier values only when the keys exist.
            // Otherwise the current field values stay.
            channel = meta.getString("channel", channel);
            debug = meta.getBoolean("debug", debug);
        }
        recordStart(context);
    }

    /**
     * Each key falls back to the field's current value, so a missing key keeps what was there. A
     * failure, such as the package not being found, returns null and changes nothing.
     */
    private Bundle readMetaData(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = ai.metaData;
            if (meta != null) {
                appId = meta.getString("app_id", appId);
                appSecret = meta.getString("app_secret", appSecret);
                sdkName = meta.getString("sdk_name", sdkName);
                channelId = meta.getString("channel_id", channelId);
                testMode = meta.getBoolean("test_mode", testMode);
            }
            return meta;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored start time is read into lastStartTime before being overwritten, so firstRun is
     * true only when nothing was stored (0). Example: stored 1000, now 5000 gives lastStartTime
     * 1000 and firstRun false, and both keys become 5000. apply writes in the background.
     */
    private void recordStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sdk_app_info", Context.MODE_PRIVATE);
        startTime = System.currentTimeMillis();
        lastStartTime = prefs.getLong("start_time", 0);
        lastSeen = prefs.getLong("last_seen", 0);
        firstRun = lastStartTime == 0;
        prefs.edit().putLong("start_time", startTime).putLong("last_seen", startTime).apply();
    }

    /**
     * Returns null while application is still unset, because the resulting NullPointerException is
     * caught like any other failure.
     */
    private PackageInfo packageInfo() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public String getVersionName() {
        return versionName;
    }

    @Override
    public boolean isEnabled() {
        return psctl != 0;
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public boolean isDebugMode() {
        return debug;
    }

    @Override
    public boolean isAutoTracking() {
        return pscta != 0;
    }

    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public String getAppId() {
        // Falls back to the package name when no app_id meta-data was read, and to null before
        // application is set.
        return appId != null ? appId : application == null ? null : application.getPackageName();
    }

    @Override
    public String getAppSecret() {
        return appSecret;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public boolean isFirstRun() {
        return firstRun;
    }

    @Override
    public String getSdkName() {
        return sdkName;
    }

    @Override
    public String getChannelId() {
        // Without channel_id meta-data, the build channel serves as the channel id.
        return channelId != null ? channelId : channel;
    }

    @Override
    public Context getContext() {
        return application;
    }

    @Override
    public String getDeviceId() {
        return PrefStore.getStoredDeviceId(null);
    }

    @Override
    public long getInstallTime() {
        PackageInfo info = packageInfo();
        // Gives 0 when the package info cannot be read, as getLastUpdateTime does too.
        return info == null ? 0 : info.firstInstallTime;
    }

    @Override
    public long getLastUpdateTime() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.lastUpdateTime;
    }

    @Override
    public long getLastStartTime() {
        return lastStartTime;
    }

    @Override
    public String getProcessName() {
        return Application.getProcessName();
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getLastSeen() {
        return lastSeen;
    }

    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getLanguage() {
        // Takes the first entry of the default locale list, as a language code such as "en".
        return LocaleList.getDefault().get(0).getLanguage();
    }

    @Override
    public List getPlugins() {
        // The same list object is returned each time, so additions by callers stay here.
        return plugins;
    }

    @Override
    public int getVersionNumber() {
        // getVersionNumber and getBuildNumber both return versionCode. versionName is exposed only
        // through getVersionName.
        return versionCode;
    }

    @Override
    public int getBuildNumber() {
        return versionCode;
    }

    @Override
    public String getBrand() {
        return Build.BRAND;
    }
}
