/*
 * Application class that sets up the SDK in attachBaseContext and then, in onCreate, analytics,
 * network, storage, remote config and the upgrade receiver, in that order. Remote config changes
 * come through a listener, move to the main thread through mainHandler, and go as JSON to the
 * MethodChannel held by the cloud DownloadManager. callback is only stored and returned here.
 */
package com.telvano.aistran;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.audio.capture.AudioCapture;
import app.audio.capture.DownloadManager;
import app.audio.capture.DownloadUris;
import app.audio.capture.IdentityProvider;
import app.core.SdkFacade;
import app.device.params.ActivationSdk;
import app.upgrade.UpgradeReceiver;

import attribution.AttributionSender;

import cc.AppCallback;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

import org.corelab.fornax.Fornax;
import org.json.JSONObject;

import remoteconfig.RemoteConfig;

public final class App extends Application {

    public AppCallback callback;

    // Holds the plugin channel used for cloud attribute updates
    public final DownloadManager cloud = new DownloadManager(this);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // SDK setup runs here, before onCreate, so it is in place when the init steps in onCreate
        // run.
        SdkFacade.init(this, 15, "1.0.1", true,
                "com.telvano.aistran", IdentityProvider.INSTANCE, DownloadUris.INSTANCE);
    }

    public final DownloadManager getCloud() {
        return cloud;
    }

    public final AppCallback getCallback() {
        return callback;
    }

    public final void setCallback(AppCallback callback) {
        this.callback = callback;
    }

    // -- App --

    @Override
    public void onCreate() {
        super.onCreate();
        initAnalytics();
        initNetwork();
        initStorage();
        initCloudAttributes();
        UpgradeReceiver.getInstance().init(this);
    }

    public final void initNetwork() {
        // Attribution sending is switched off before the ServerConfig parameters are passed to
        // ActivationSdk.
        AttributionSender.setEnabled(false);
        ActivationSdk.init(new ServerConfig());
    }

    public final void initStorage() {
        AudioCapture.INSTANCE.start(this);
    }

    public final void initCloudAttributes() {
        RemoteConfig.ConfigReader reader = RemoteConfig.Companion;
        reader.fetch("x_odin");
        reader.registerSource(new CloudConfig());
        reader.subscribe(new RemoteConfig.ConfigListener() {
            @Override
            public void onConfigChanged(String moduleName, Map configKeyValues) {
                // Posting to the main looper runs notifyAttributeUpdate on the main thread,
                // whichever thread delivers the change.
                mainHandler.post(() -> notifyAttributeUpdate(moduleName, configKeyValues));
            }
        }, "main");
    }

    public final void initAnalytics() {
        Fornax.INSTANCE.init(this);
    }

    // Dispatch cloud attribute change to the plugin channel
    public final void notifyAttributeUpdate(String moduleName, Map configKeyValues) {
        try {
            JSONObject json = new JSONObject();
            json.put("module", moduleName);
            // For example, module "main" with {a=1} becomes
            // {"module":"main","attributes":{"a":1}}; if building the JSON throws, the update is
            // dropped silently.
            json.put("attributes", new JSONObject(configKeyValues));

            DownloadManager downloadManager = cloud;
            if (downloadManager == null) {
                return;
            }
            MethodChannel channel = downloadManager.getChannel();
            // When there is no channel yet, the update is thrown away rather than queued.
            if (channel != null) {
                channel.invokeMethod("onCloudAttributeUpdate", json.toString());
            }
        } catch (Exception ignore) {
        }
    }
}
