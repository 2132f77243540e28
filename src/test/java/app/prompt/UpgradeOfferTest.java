package app.prompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ads.AdSourceConfig;
import app.config.ActionConfig;
import app.download2.DownloadController;
import app.download2.DownloadReporter;
import app.core2.SdkRegistry;
import app.upgrade.UpgradeReceiver;
import task.TaskStore;
import upgrade.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeOfferTest {
    Application app;
    UpdateServer server;
    AdSourceConfig settings;
    String pkg;
    static final List<Bundle> events = Collections.synchronizedList(new ArrayList<Bundle>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        server = new UpdateServer();
        settings = new AdSourceConfig();
        settings.offerUrl = server.url("/offer");
        UpgradeReceiver.getInstance().setSettings(settings);
        DownloadController.instance = null;
        apollo.download.DownloadManager.sInstance = null;
        apollo.download.DownloadManagerService.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        SdkRegistry.component = original;
        SdkRegistry.bridge = originalBridge;
        if (apollo.download.DownloadManagerService.instance != null) {
            apollo.download.DownloadManagerService.instance.updateThread.quit();
            apollo.download.DownloadManagerService.instance.executorService.shutdownNow();
        }
        server.shutdown();
    }

    SdkRegistry.EventListener original;
    SdkRegistry.ServiceBridge originalBridge;

    /** Keeps the events the app reports (event id, bundle) while passing them on. */
    void recordEvents() {
        // The remote setting "yGMhWU0" samples 100% of the clicks (the default is 10%).
        originalBridge = SdkRegistry.bridge;
        final SdkRegistry.ServiceBridge config = originalBridge;
        SdkRegistry.bridge = new SdkRegistry.ServiceBridge() {
            public void subscribe(app.core.SdkFacade.DataCallback callback, String... namespaces) {
            }

            public void unsubscribe(app.core.SdkFacade.ErrorCallback callback, String... namespaces) {
            }

            public String resolve(String namespace, String key, String defaultValue) {
                return config == null ? defaultValue : config.resolve(namespace, key, defaultValue);
            }

            public String resolveDefault(String key, String defaultValue) {
                return "yGMhWU0".equals(key) ? "100" : config == null ? defaultValue : config.resolveDefault(key, defaultValue);
            }
        };
        original = SdkRegistry.component;
        events.clear();
        SdkRegistry.component = (name, id, bundle) -> {
            events.add(bundle);
            if (original != null) {
                original.onEvent(name, id, bundle);
            }
        };
    }

    Bundle event(String action) {
        synchronized (events) {
            for (Bundle bundle : events) {
                if (action.equals(bundle.getString("action_s"))) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /** Lets a stand-in activity open VIEW intents of the scheme. */
    void handles(String scheme) throws Exception {
        android.content.ComponentName viewer = new android.content.ComponentName("org.viewer", "org.viewer." + scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    ActionConfig stored(int action, int flags, int style) throws Exception {
        server.publish(pkg, 1000, new byte[]{1, 2, 3}, offer(action, flags, style));
        TaskStore.saveTask(app, server.releases.get(pkg));
        return UpgradeReceiver.getInstance().getUpgradeInfo(app, pkg);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    JSONObject offer(int action, int flags, int style) throws Exception {
        return new JSONObject().put("action", action).put("flags", flags).put("style", style)
                .put("title", "AiStran").put("notifyTitle", "Update ready").put("notifyText", "Version 2")
                .put("text", "Faster transcripts").put("url", "https://127.0.0.1/store");
    }

    @Test
    public void apupBroadcastWithAnOfferShowsItAsANotification() throws Exception {
        server.publish(pkg, 1000, new byte[]{1, 2, 3}, offer(ActionConfig.ACTION_APP_INSTALL, 0, 0));

        assertTrue(UpgradeReceiver.getInstance().checkOffer(app).waitForCompletion(10, java.util.concurrent.TimeUnit.SECONDS));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Update ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationActions.inActionName(pkg), click.getAction());
        assertEquals(1000, ActionConfig.fromIntent(click).versionCode);
        assertEquals(NotificationActions.rnoActionName(pkg), shadowOf(n.deleteIntent).getSavedIntent().getAction());
        assertEquals(List.of("/offer"), server.paths);
    }

    @Test
    public void notificationActionsDispatchAndReportTheirClicks() throws Exception {
        recordEvents();
        handles("https");
        handles("market");
        ActionConfig config = stored(ActionConfig.ACTION_STORE, 0, 0);

        // gin: the store opens; the click names the package (not the label).
        NotificationActions.createGinPendingIntent(app, config, 7, "auto").send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=" + pkg, started.getDataString());
        Bundle click = event("click");
        assertNotNull(click);
        assertEquals("gp", click.getString("to_destination_s"));
        assertEquals(pkg, click.getString("package_name_s"));
        assertEquals("1", click.getString("result_code_s"));
        assertEquals("7", click.getString("id_s"));

        // oin: the official site from the settings.
        events.clear();
        settings.name = "https://127.0.0.1/official";
        NotificationActions.createOinPendingIntent(app, config, 8, "auto").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://127.0.0.1/official", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("official", event("click").getString("to_destination_s"));

        // dp: the offer's link; rno: a cancel click.
        events.clear();
        NotificationActions.createDpPendingIntent(app, config, 9, "auto").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://127.0.0.1/store", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("dp", event("click").getString("to_destination_s"));
        events.clear();
        NotificationActions.createRnoPendingIntent(app, config, 10, "auto").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", event("click").getString("trigger_s"));

        // in: an APK offer whose file is not there starts its download (reported with the install result).
        events.clear();
        config = stored(ActionConfig.ACTION_APP_INSTALL, 0, 0);
        NotificationActions.createInPendingIntent(app, config, 11, "auto").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("install", event("click").getString("trigger_s"));
        assertNotNull(event("start"));
    }

    /** Launches the prompt as the app does and returns its dialog. */
    android.app.Dialog prompt(ActionConfig config, String source) {
        PromptActivity.launch(app, config, source);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(com.vector.adkaw.class.getName(), intent.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(com.vector.adkaw.class, intent).setup();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    void clickUpdate(android.app.Dialog dialog) {
        dialog.findViewById(com.telvano.aistran.R.id.btnPromptUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptScreenRoutesStoreWebAndDeepLinkAndIsThrottled() throws Exception {
        recordEvents();
        handles("market");
        handles("https");
        handles("http");
        PromptActivity.lastLaunchTime = 0;

        // Store offer without an official site: the store.
        clickUpdate(prompt(stored(ActionConfig.ACTION_STORE, 0, 1), "manual"));
        assertEquals("gp", PromptActivity.getSource());
        assertEquals("market://details?id=" + pkg, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("gp", event("click").getString("to_destination_s"));
        assertNotNull(event("show"));

        // With an official site and a browser: the site.
        settings.name = "https://127.0.0.1/official";
        clickUpdate(prompt(stored(ActionConfig.ACTION_STORE, 0, 1), "manual"));
        assertEquals("web", PromptActivity.getSource());
        assertEquals("https://127.0.0.1/official", shadowOf(app).getNextStartedActivity().getDataString());

        // Deep link that opens: "dp".
        clickUpdate(prompt(stored(ActionConfig.ACTION_DEEP_LINK, 0, 1), "manual"));
        assertEquals("dp", PromptActivity.getSource());
        assertEquals("https://127.0.0.1/store", shadowOf(app).getNextStartedActivity().getDataString());

        // Automatic launches: only with auto-show (or the settings enabled), at most one a minute.
        settings.enabled = false;
        ActionConfig quiet = stored(ActionConfig.ACTION_STORE, 0, 1);
        PromptActivity.launch(app, quiet, "auto");
        assertNull(shadowOf(app).getNextStartedActivity());
        ActionConfig auto = stored(ActionConfig.ACTION_STORE, 1, 1);
        PromptActivity.launch(app, auto, "auto");
        assertNotNull(shadowOf(app).getNextStartedActivity());
        PromptActivity.launch(app, auto, "auto");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void promptApkDownloadShowsProgressRetriesAfterAFailureThenInstalls() throws Exception {
        recordEvents();
        byte[] apk = new byte[300 * 1024];
        new java.util.Random(3).nextBytes(apk);
        server.publish(pkg, 1000, apk, offer(ActionConfig.ACTION_APP_INSTALL, 0, 1));
        TaskStore.saveTask(app, server.releases.get(pkg));
        server.failFile(pkg + "-1000.apk", 404);
        List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        DownloadReporter watcher = new DownloadReporter.DownloadReporterAdapter() {
            @Override
            public void onProgress(long id, long cur, long total) {
                progress.add((int) (cur * 100 / total));
            }
        };
        settings.getDownloadManager().addReporter(watcher);

        android.app.Dialog dialog = prompt(UpgradeReceiver.getInstance().getUpgradeInfo(app, pkg), "manual");
        clickUpdate(dialog);
        assertEquals("apk", PromptActivity.getSource());
        org.robolectric.Robolectric.buildService(service.DownloadServiceRef.Service.class).create().startCommand(0, 1);

        // The first transfer fails (404): the reporter starts the install again, the second succeeds,
        // the prompt closes and the install guide opens (installs from this app are not allowed yet).
        java.io.File file = DownloadController.getInstance(app).getDownloadedFile(pkg);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(com.vector.adkga.class.getName(), guide.getComponent().getClassName());
        assertEquals(pkg, ActionConfig.fromIntent(guide).packageName);
        assertTrue(java.util.Arrays.equals(apk, java.nio.file.Files.readAllBytes(file.toPath())));
        assertFalse(progress.isEmpty());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertFalse(dialog.isShowing());
        long starts = server.paths.stream().filter(p -> p.endsWith(".apk")).count();
        assertTrue("requests " + server.paths, starts >= 2);
        assertNotNull(event("start"));
        assertEquals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(),
                app.getString(com.telvano.aistran.R.string.toast_msg_data_error));
    }
}
