package app.core2;

import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.SdkFacade;
import app.core3.AppInfo;
import apollo.download.DownloadAlarmHelper;
import app.stats.CounterManager;

/** Singleton registry for SDK-wide configuration and state. Single-assignment slots enforced via AtomicBoolean. */
public abstract class SdkRegistry {

    public interface BundleCallback {
        void onBundle(Bundle bundle, Context ctx);
    }

    public interface EventListener {
        void onEvent(String eventName, int eventCode, Bundle data);
    }

    public interface TokenProvider {
        String getToken();
    }

    /** Internal service hook for config subscriptions and lookups. */
    public interface ServiceBridge {
        void subscribe(SdkFacade.DataCallback callback, String... namespaces);
        void register(SdkFacade.RefreshCallback callback, String... namespaces);
        String resolve(String namespace, String key, String defaultValue);
        String resolveDefault(String namespace, String key);
    }

    /**
     * Raw set guarded by the class lock; addCallback and getCallbacks are the synchronized
     * accessors.
     */
    public static final Set callbacks = new HashSet();
    public static EventListener component;
    /**
     * Flips on the first setComponent call, even a null one; after that component stays fixed.
     */
    public static AtomicBoolean componentSet = new AtomicBoolean(false);
    public static TokenProvider tokenProvider;
    public static ServiceBridge bridge;
    /**
     * Flips on the first setBridge call, null or not, so only that call can set bridge.
     */
    public static AtomicBoolean bridgeSet = new AtomicBoolean(false);
    public static AppInfo provider;
    /**
     * Flips on the first setProvider call, null or not, so only that call can set provider.
     */
    public static AtomicBoolean providerSet = new AtomicBoolean(false);

    /** Returns unmodifiable snapshot of registered callbacks. Synchronized for thread safety. */
    public static synchronized Set getCallbacks() {
        // A copy taken under the lock, so callers iterate it while others register.
        return Collections.unmodifiableSet(new HashSet(callbacks));
    }

    public static EventListener getComponent() {
        return component;
    }

    public static TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    /** Always returns null. */
    public static DownloadAlarmHelper.Service getService() {
        return null;
    }

    public static ServiceBridge getBridge() {
        return bridge;
    }

    /** Returns the registered AppInfo, or null if not set. */
    public static AppInfo getProvider() {
        return provider;
    }

    /**
     * Subscribes to config updates for two keys and triggers the counter
     * report and refresh once immediately.
     */
    public static void initEvents() {
        SdkFacade.subscribe(new SdkFacade.DataCallback() {
            @Override
            public void onData(String key, Map data) {
                // Each key present in an update re-runs its counter action, and both may run for
                // one update.
                if (data.containsKey("SayjNPj")) {
                    CounterManager.getInstance().reportLevel(1);
                }
                if (data.containsKey("8YPxif")) {
                    CounterManager.getInstance().refreshLevel();
                }
            }
        }, "_ANY");
        // Runs both actions once now so they do not wait for the first config update.
        CounterManager.getInstance().reportLevel(1);
        CounterManager.getInstance().refreshLevel();
    }

    // ========== Registration ==========

    public static synchronized void addCallback(BundleCallback callback) {
        // Null callbacks are dropped, and the set ignores duplicates.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /** Registers event component (single-assignment). A no-op if already set. */
    public static void setComponent(EventListener comp) {
        // compareAndSet runs first, so a null first call still uses up the slot and later non-null
        // calls are ignored.
        if (componentSet.compareAndSet(false, true) && comp != null) {
            component = comp;
        }
    }

    /** Registers a token provider. */
    public static void setTokenProvider(TokenProvider provider) {
        // Unlike the other slots, this one is overwritten on every call, including with null.
        tokenProvider = provider;
    }

    /**
     * Registers the service bridge. Only the first call counts;
     * subsequent calls are no-ops.
     */
    public static void setBridge(ServiceBridge br) {
        if (bridgeSet.compareAndSet(false, true)) {
            if (br != null) {
                bridge = br;
            }
        }
    }

    /** Registers an app info provider. No-op if already set or provider is null. */
    public static void setProvider(AppInfo prov) {
        if (providerSet.compareAndSet(false, true) && prov != null) {
            provider = prov;
        }
    }

}
