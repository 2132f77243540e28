/*
 * A process-wide singleton for the upgrade flow. init runs once per application context: it
 * registers the three receivers, starts the work scheduler and calls checkOffer, which reads the
 * offer URL from the current settings and runs fetchOffer on a background thread. fetchOffer
 * stores the server's JSON through TaskStore and sends APUP to this package. Later, getUpgradeInfo
 * rebuilds an ActionConfig from the stored record and the installed package info, and
 * tryOpenUpgrade hands a valid one to an UpgradeTask.
 */
package app.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import app.ads.AdSourceConfig;
import app.config.ActionConfig;
import app.download.ApkFileUtils;
import app.prompt.AppActionReceiver;
import app.prompt.NotificationReceiver;
import app.prompt.PackageAddedReceiver;
import app.scheduler.WorkScheduler;
import app.config.ConfigInfo;
import apollo.download.MimeTypes;
import bolts.Task;
import task.TaskRecord;
import task.TaskStore;

/**
 * The upgrade offer's entry point: holds the host settings, registers the receivers, fetches the
 * offer from the update server and announces it with the APUP broadcast.
 */
public class UpgradeReceiver {
    public static final UpgradeReceiver INSTANCE = new UpgradeReceiver();

    /**
     * Volatile, so other threads see a replacement; setSettings ignores null and keeps the
     * previous settings.
     */
    public volatile AdSourceConfig settings = new AdSourceConfig();
    /**
     * The application context init last ran for, compared by identity.
     */
    public Context initializedFor;

    public static UpgradeReceiver getInstance() {
        return INSTANCE;
    }

    public AdSourceConfig getSettings() {
        return settings;
    }

    public void setSettings(AdSourceConfig settings) {
        if (settings != null) {
            this.settings = settings;
        }
    }

    /**
     * Registers the receivers, starts the keyword scheduler and asks the update server for an offer
     * (when the settings name one); later calls for the same app do nothing.
     */
    public synchronized void init(Context context) {
        // Using the application context means calls from different activities of one app compare
        // equal. A context whose getApplicationContext returns null is used as it is.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (initializedFor == app) {
            return;
        }
        initializedFor = app;
        // The receivers are registered with the caller's context, not with app.
        AppActionReceiver.register(context);
        PackageAddedReceiver.register(context);
        NotificationReceiver.register(context);
        WorkScheduler.getInstance().initialize(new ConfigInfo());
        // The fetch starts right away with the settings in place at this moment; a later
        // setSettings does not change this fetch's URL.
        checkOffer(app);
    }

    /** The stored offer for the package with its installed version, or null. */
    public ActionConfig getUpgradeInfo(Context context, String packageName) {
        TaskRecord record = TaskStore.loadTask(context, packageName);
        if (record == null) {
            return null;
        }
        // Stays null when the package is not installed; the ActionConfig is built anyway.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception ignored) {
        }
        return new ActionConfig(record, packageInfo);
    }

    public void tryOpenUpgrade(Context context, String packageName, UpgradeTask task) {
        ActionConfig info = getUpgradeInfo(context, packageName);
        // Invalid stored offers are dropped silently here, and execute checks validity again.
        if (info != null && info.isValid()) {
            task.execute(info);
        }
    }

    /** Opens the offer's deep link; false when nothing on the device handles it. */
    public boolean tryInstallSilently(Context context, ActionConfig config) {
        if (config == null || TextUtils.isEmpty(config.url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Resolves before starting, like FallbackHandler.open: false when no app handles the link
        // or when the launch throws.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The offered package is installed: its APK is no longer needed. */
    public void dispatchUpgrade(Context context, ActionConfig config) {
        // The APK is deleted before the settings are told about the upgrade.
        ApkFileUtils.deleteApk(context, config);
        settings.onUpgraded(context, config);
    }

    /** Fetches the offer in the background from the server the settings name now; see fetchOffer. */
    public Task<Boolean> checkOffer(final Context context) {
        // Read on the calling thread before the task starts, so the background fetch uses the
        // address as it was at that moment.
        final String offerUrl = settings.getOfferUrl();
        return Task.call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fetchOffer(context, offerUrl);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Asks the update server at offerUrl for an offer for this app (GET offerUrl?pkg=&vc=), stores it and sends
     * the APUP broadcast with REQUEST_TYPE "auto". False when no address is set, the server has no
     * offer or the reply is unreadable.
     */
    public boolean fetchOffer(Context context, String offerUrl) {
        if (TextUtils.isEmpty(offerUrl)) {
            return false;
        }
        String packageName = context.getPackageName();
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // Example: for package p at version 5, pkg=p and vc=5 are appended to whatever query
            // offerUrl already has.
            Uri uri = Uri.parse(offerUrl).buildUpon()
                    .appendQueryParameter("pkg", packageName)
                    .appendQueryParameter("vc", String.valueOf(app.device.PackageInfoUtils.getVersionCodeOf(context, packageName)))
                    .build();
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Only a 200 reply is read. Any other status returns false without touching the body.
            if (connection.getResponseCode() != 200) {
                return false;
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole reply is collected in memory, 4096 bytes at a time, before it is parsed.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // A reply that is not JSON throws, lands in the catch and gives false.
            TaskRecord record = TaskStore.saveTask(context, new JSONObject(out.toString("UTF-8")));
            // A missing record, or a record for another package, returns false and sends no
            // broadcast.
            if (record == null || !packageName.equals(record.packageName)) {
                return false;
            }
            Intent intent = new Intent("org.neptune.act.APUP");
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(packageName);
            intent.putExtra("pkg", packageName);
            intent.putExtra("REQUEST_TYPE", "auto");
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            MimeTypes.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
