/*
 * Static entry point that forwards app, device and config queries to the provider held by
 * SdkRegistry. Event dispatch goes to SdkRegistry's registered component, and subscriptions and
 * config lookups go to its service bridge. init or setup installs DefaultAppInfo as the provider
 * and must come first, because the provider getters call it without a null check. Calls that need
 * the bridge or the component do nothing, or return the default, when none is registered.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import app.core2.DefaultComponent;
import app.core2.SdkRegistry;
import app.core3.DefaultAppInfo;
import app.core3.PrefStore;
import apollo.download.MimeTypes;
import app.system.DeviceSettings;

public abstract class SdkFacade {
    /**
     * The provider is installed before initAppInfo, and the values come from the caller instead of
     * the app metadata that setup reads.
     */
    public static void init(Application application, int versionCode, String version, boolean debug, String channel, int psctl, int pscta) {
        SdkRegistry.setProvider(DefaultAppInfo.getInstance());
        DefaultAppInfo.getInstance().initAppInfo(application, versionCode, version, debug, channel, psctl, pscta);
    }

    public static boolean isEnabled() {
        return SdkRegistry.getProvider().isEnabled();
    }

    public static boolean isNetworkAvailable() {
        return DeviceSettings.isNetworkAvailable();
    }

    /**
     * Start-up waits for the host's go-ahead (auto tracking) instead of running at once.
     */
    public static boolean isDelayedInit() {
        return isAutoTracking();
    }

    public static boolean isMainThread() {
        // True only when the calling thread's looper is the main looper; a thread without a looper
        // gets null and so false.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isTestMode() {
        return SdkRegistry.getProvider().isTestMode();
    }

    public static boolean isDebugMode() {
        return SdkRegistry.getProvider().isDebugMode();
    }

    public static void dispatchEvent(String name, int eventCode, Bundle bundle) {
        // Events are dropped when no component is registered.
        SdkRegistry.EventListener listener = SdkRegistry.getComponent();
        if (listener == null) {
            return;
        }
        listener.onEvent(name, eventCode, bundle);
    }

    public static void registerCallback(SdkRegistry.BundleCallback bundleCallback) {
        SdkRegistry.addCallback(bundleCallback);
    }

    /** The remote-config info provider joins the event bundle callbacks. */
    public static void setInfoProvider(SdkRegistry.BundleCallback provider) {
        registerCallback(provider);
    }

    /**
     * Without a bridge the callback is never registered and is never called.
     */
    public static void subscribe(DataCallback dataCallback, String... namespaces) {
        SdkRegistry.ServiceBridge bridge = SdkRegistry.getBridge();
        if (bridge != null) {
            bridge.subscribe(dataCallback, namespaces);
        }
    }

    /**
     * As with subscribe, nothing is registered when the bridge is absent.
     */
    public static void register(RefreshCallback refreshCallback, String... namespaces) {
        SdkRegistry.ServiceBridge bridge = SdkRegistry.getBridge();
        if (bridge != null) {
            bridge.register(refreshCallback, namespaces);
        }
    }

    public static boolean isAutoTracking() {
        return SdkRegistry.getProvider().isAutoTracking();
    }

    public static void setup(Context context) {
        // Unlike init, the app info is loaded from the context's metadata.
        SdkRegistry.setProvider(DefaultAppInfo.getInstance());
        DefaultAppInfo.getInstance().loadAppMetaData(context);
    }

    public static String getChannel() {
        return SdkRegistry.getProvider().getChannel();
    }

    public static int getVersionCode() {
        return SdkRegistry.getProvider().getVersionCode();
    }

    public static String getAppIdentifier() {
        return SdkRegistry.getProvider().getAppId();
    }

    public static String getAppSecret() {
        return SdkRegistry.getProvider().getAppSecret();
    }

    public static Application getApplication() {
        return SdkRegistry.getProvider().getApplication();
    }

    public static boolean isFirstRun() {
        return SdkRegistry.getProvider().isFirstRun();
    }

    public static String getSdkName() {
        return SdkRegistry.getProvider().getSdkName();
    }

    public static String getChannelId() {
        return SdkRegistry.getProvider().getChannelId();
    }

    /**
     * Falls back to the default value when no bridge is registered.
     */
    public static String getConfig(String key, String defaultValue) {
        SdkRegistry.ServiceBridge bridge = SdkRegistry.getBridge();
        if (bridge != null) {
            return bridge.resolveDefault(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * With a bridge the lookup is delegated. Otherwise the key is read from the properties asset
     * named fileName, and defaultValue is returned when the file is missing, unreadable or lacks the key.
     */
    public static String getAssetProperty(String fileName, String key, String defaultValue) {
        SdkRegistry.ServiceBridge bridge = SdkRegistry.getBridge();
        if (bridge != null) {
            return bridge.resolve(fileName, key, defaultValue);
        }
        InputStream inputStream = null;
        try {
            // Needs a provider with a context; the stream is closed in the finally block whether
            // loading succeeded or not.
            inputStream = getContext().getAssets().open(fileName);
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties.getProperty(key, defaultValue);
        } catch (IOException unused) {
            return defaultValue;
        } finally {
            MimeTypes.closeQuietly(inputStream);
        }
    }

    public static Context getContext() {
        return SdkRegistry.getProvider().getContext();
    }

    /** True in the process named after the package, where the SDK parts run their jobs. */
    public static boolean isMainProcess() {
        Context context = getContext();
        // For example, package "p" running in process "p:sync" gives false, and a null context
        // also gives false.
        return context != null && context.getPackageName().equals(getProcessName());
    }

    /** The auth result is reported from the main process only. */
    public static boolean shouldReportAuth() {
        return isMainProcess();
    }

    /** True once the activation flag PrefStore keeps is set (1). */
    public static boolean isAuthorized() {
        // An unset flag reads as -1 and so counts as not authorized, as does any value other than
        // 1.
        return PrefStore.getLong3("key_p_a_c", -1) == 1;
    }

    public static String getDeviceId() {
        return SdkRegistry.getProvider().getDeviceId();
    }

    public static long getInstallTime() {
        return SdkRegistry.getProvider().getInstallTime();
    }

    public static long getLastUpdateTime() {
        return SdkRegistry.getProvider().getLastUpdateTime();
    }

    public static long getLastStartTime() {
        return SdkRegistry.getProvider().getLastStartTime();
    }

    public static DefaultComponent getHandler() {
        return null;
    }

    public static String getProcessName() {
        return SdkRegistry.getProvider().getProcessName();
    }

    public static long getStartTime() {
        return SdkRegistry.getProvider().getStartTime();
    }

    public static long getLastSeen() {
        return SdkRegistry.getProvider().getLastSeen();
    }

    public static String getDeviceModel() {
        return SdkRegistry.getProvider().getDeviceModel();
    }

    public static String getLanguage() {
        return SdkRegistry.getProvider().getLanguage();
    }

    public static List getPlugins() {
        return SdkRegistry.getProvider().getPlugins();
    }

    public static int getVersionNumber() {
        return SdkRegistry.getProvider().getVersionNumber();
    }

    public static int getBuildNumber() {
        return SdkRegistry.getProvider().getBuildNumber();
    }

    public static String getBrand() {
        return SdkRegistry.getProvider().getBrand();
    }

    public static String getManufacturers() {
        // Read from android.os.Build directly, not from the provider, so it needs no init.
        return android.os.Build.MANUFACTURER;
    }

    public static String getPlatform() {
        // A constant, not read from the provider.
        return "android";
    }

    /** No relay ("transfer") network is used by this app. */
    public static boolean isTransferNetwork() {
        return false;
    }

    public interface RefreshCallback {
        void scheduleRefresh(String namespace);
    }

    public interface DataCallback {
        void onData(String key, Map data);
    }
}
