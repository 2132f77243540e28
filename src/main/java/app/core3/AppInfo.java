/*
 * Declares the app facts that SdkFacade reads from its registered provider. DefaultAppInfo fills
 * them from init arguments, manifest meta-data, package info and stored start times.
 */
package app.core3;

import android.app.Application;
import android.content.Context;

import java.util.List;

/** The app facts that SdkFacade forwards to its registered provider. */
public interface AppInfo {
    boolean isEnabled();
    boolean isTestMode();
    boolean isDebugMode();
    boolean isAutoTracking();
    String getChannel();
    int getVersionCode();
    String getAppId();
    String getAppSecret();
    Application getApplication();
    boolean isFirstRun();
    String getSdkName();
    String getChannelId();
    Context getContext();
    String getDeviceId();
    long getInstallTime();
    long getLastUpdateTime();
    long getLastStartTime();
    String getProcessName();
    long getStartTime();
    long getLastSeen();
    String getDeviceModel();
    String getLanguage();
    /**
     * A raw List. DefaultAppInfo returns its live list, which starts empty.
     */
    List getPlugins();
    int getVersionNumber();
    int getBuildNumber();
    String getBrand();
}
