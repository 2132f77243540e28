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
import app.packageinfo.AppInfoLoader;
import app.task.executor.DefaultTaskExecutor;
import app.download.ImageLoader;
import app.update.ImageCache;
import app.config.ConfigInfo;
import app.config.KeywordConfig;
import app.core.SdkFacade;
import app.install.UnknownSourcesDialog;
import app.keepalive.HeartbeatTask;
import app.keepalive.KeepAliveTask;
import app.keepalive.TaskRegistry;
import app.prefs.PrefUtils;
import app.scheduler.WorkScheduler;
import app.stats.CounterManager;
import app.config.ActionConfig;
import app.download.ApkInstaller;
import app.download2.DownloadController;
import app.download2.DownloadReporter;
import app.core2.SdkRegistry;
import app.upgrade.UpgradeReceiver;
import task.TaskStore;
import upgrade.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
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
        UpgradeReceiver.getInstance().setSettings(settings);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        DownloadController.instance = null;
        apollo.download.DownloadManager.sInstance = null;
        apollo.download.DownloadManagerService.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        if (recording) {
            SdkRegistry.component = original;
            SdkRegistry.bridge = originalBridge;
        }
        if (apollo.download.DownloadManagerService.instance != null) {
            apollo.download.DownloadManagerService.instance.updateThread.quit();
            apollo.download.DownloadManagerService.instance.executorService.shutdownNow();
        }
        server.shutdown();
    }

    SdkRegistry.EventListener original;
    boolean recording;
    SdkRegistry.ServiceBridge originalBridge;
    final java.util.Map<String, String> settingsMap = new java.util.concurrent.ConcurrentHashMap<>();

    /** Keeps the events the app reports (event id, bundle) while passing them on. */
    void recordEvents() {
        recording = true;
        // The remote setting "yGMhWU0" samples 100% of the clicks (the default is 10%).
        originalBridge = SdkRegistry.bridge;
        final SdkRegistry.ServiceBridge config = originalBridge;
        SdkRegistry.bridge = new SdkRegistry.ServiceBridge() {
            public void subscribe(SdkFacade.DataCallback callback, String... namespaces) {
            }

            public void register(SdkFacade.RefreshCallback callback, String... namespaces) {
            }

            public String resolve(String namespace, String key, String defaultValue) {
                return config == null ? defaultValue : config.resolve(namespace, key, defaultValue);
            }

            public String resolveDefault(String key, String defaultValue) {
                if (settingsMap.containsKey(key)) {
                    return settingsMap.get(key);
                }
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
        return event("action_s", action);
    }

    /** The last reported event whose key has the value. */
    Bundle event(String key, String value) {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (value.equals(events.get(i).getString(key))) {
                    return events.get(i);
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

    static JSONObject offer(int action, int flags, int style) throws Exception {
        return new JSONObject().put("action", action).put("flags", flags).put("style", style)
                .put("title", "AiStran").put("notifyTitle", "Update ready").put("notifyText", "Version 2")
                .put("text", "Faster transcripts").put("url", "https://127.0.0.1/store");
    }

    @Test
    public void notificationActionsDispatchAndReportTheirClicks() throws Exception {
        recordEvents();
        handles("https");
        handles("market");
        ActionConfig config = stored(ActionConfig.ACTION_STORE, 0, 0);
        ActionConfig other = stored(ActionConfig.ACTION_STORE, 0, 0);
        other.packageName = "org.example.notes";

        // gin: the store opens; the click names the package (not the label). A later notification
        // for another package leaves this one's intent as it was.
        android.app.PendingIntent gin = NotificationActions.createGinPendingIntent(app, config, 7, "auto");
        NotificationActions.createGinPendingIntent(app, other, 6, "auto");
        gin.send();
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
        // No prompt ran (no prompt source): the download's progress and end reach no prompt.
        events.clear();
        PromptActivity.setSource(null);
        server.publish(pkg, 1000, new byte[200 * 1024], offer(ActionConfig.ACTION_APP_INSTALL, 0, 0));
        TaskStore.saveTask(app, server.releases.get(pkg));
        config = UpgradeReceiver.getInstance().getUpgradeInfo(app, pkg);
        NotificationActions.createInPendingIntent(app, config, 11, "auto").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("install", event("click").getString("trigger_s"));
        assertNotNull(event("start"));
        org.robolectric.Robolectric.buildService(service.DownloadServiceRef.Service.class).create().startCommand(0, 1);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(com.vector.adkga.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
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

    @Test
    public void unknownSourcesGuidePollsThenInstallsTheDownloadedApk() throws Exception {
        recordEvents();
        byte[] apk = new byte[]{9, 8, 7, 6};
        server.publish(pkg, 1000, apk, offer(ActionConfig.ACTION_APP_INSTALL, 0, 0));
        TaskStore.saveTask(app, server.releases.get(pkg));
        java.io.File file = DownloadController.getInstance(app).getDownloadedFile(pkg);
        java.nio.file.Files.write(file.toPath(), apk);
        ActionConfig config = UpgradeReceiver.getInstance().getUpgradeInfo(app, pkg);

        assertFalse(ApkInstaller.install(app, config));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(com.vector.adkga.class.getName(), intent.getComponent().getClassName());
        org.robolectric.Robolectric.buildActivity(com.vector.adkga.class, intent).setup();
        android.app.Dialog guide = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof UnknownSourcesDialog);
        guide.findViewById(com.telvano.aistran.R.id.btnUnknownSourcesGo).performClick();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(app).getNextStartedActivity().getAction());

        // Not granted yet: the guide keeps polling once a second without installing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertTrue(install.getDataString().endsWith(file.getName()));
        assertEquals(pkg, event("action_s", "guide_ni_succ").getString("package_name_s"));
        assertEquals(1, tracking.InstallTracker.getCount(app, config));
        // The presentation toast (layout_toast) names the app in its title and message.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View view = org.robolectric.shadows.ShadowToast.getLatestToast().getView();
        assertEquals(app.getString(com.telvano.aistran.R.string.toast_title, "AiStran"),
                ((android.widget.TextView) view.findViewById(com.telvano.aistran.R.id.txtToastTitle)).getText().toString());
        assertEquals(app.getString(com.telvano.aistran.R.string.toast_message, "AiStran"),
                ((android.widget.TextView) view.findViewById(com.telvano.aistran.R.id.txtToastMessage)).getText().toString());
    }

    @Test
    public void packageAddedForAStoredOfferReportsUserUpgradeAndClearsTheStore() throws Exception {
        recordEvents();
        android.content.pm.PackageInfo other = new android.content.pm.PackageInfo();
        other.packageName = "org.example.notes";
        other.versionCode = 5;
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        server.publish(other.packageName, 5, null, offer(ActionConfig.ACTION_APP_INSTALL, 0, 0));
        TaskStore.saveTask(app, server.releases.get(other.packageName));
        ActionConfig config = UpgradeReceiver.getInstance().getUpgradeInfo(app, other.packageName);

        // Installed more than an hour after the install started: stale, ignored.
        TaskStore.prefs(app, other.packageName).edit().putLong("it", System.currentTimeMillis() - 7200000).commit();
        added(other.packageName);
        assertNull(event("user_upgrade"));
        assertNotNull(TaskStore.loadTask(app, other.packageName));

        tracking.InstallTracker.mark(app, config);
        added(other.packageName);
        Bundle upgrade = event("user_upgrade");
        assertEquals(other.packageName, upgrade.getString("package_name_s"));
        assertEquals(5, upgrade.getLong("cur_version_code_l"));
        assertNull(TaskStore.loadTask(app, other.packageName));

        // No stored offer: nothing is reported.
        events.clear();
        added("org.example.unknown");
        assertNull(event("user_upgrade"));
    }

    void added(String packageName) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keywordSyncIsScheduledFetchedStoredAndBroadcastThenRetriedAfterAFailure() throws Exception {
        recordEvents();
        WorkScheduler scheduler = WorkScheduler.getInstance();
        // The delay rule the app keeps (seconds); the sync server address is the scheduler's setting.
        PrefUtils.putString(app, "loki_zc_pref", "n_inv_sta_tag", "30,60");
        server.keywords.put("meeting", "1");
        server.keywords.put("notes", "2");
        ConfigInfo config = new ConfigInfo();
        config.url = server.url("/keywords");
        // The scheduler is one per process: let the start's run settle, then start it afresh.
        await(() -> scheduler.state == WorkScheduler.State.IDLE || scheduler.state == WorkScheduler.State.INVALID);
        scheduler.pendingRetry = false;
        scheduler.state = WorkScheduler.State.INVALID;
        scheduler.initialize(config);
        await(() -> event("name_s", "eSetJob") != null && org.adoto.xut.core.JobQueue.hasPending());
        assertEquals(30000, event("name_s", "eSetJob").getLong("schedule_time_l"));

        // Due after 30 s: fetched, stored, broadcast, and the next job set from the rule (60 s).
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        await(() -> event("name_s", "eSetJob") != null && org.adoto.xut.core.JobQueue.hasPending());
        assertEquals(60000, event("name_s", "eSetJob").getLong("schedule_time_l"));
        android.content.SharedPreferences kws = app.getSharedPreferences("loki_kws_pref", 0);
        assertEquals("1", kws.getString("meeting", null));
        assertEquals("2", kws.getString("notes", null));
        assertEquals(UpdateServer.crc32(server.keywords),
                app.getSharedPreferences("loki_zc_pref", 0).getInt("n_key_word_crc32", 0));
        assertNotNull(app.getSharedPreferences("loki_zc_pref", 0).getString("n_token", null));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> KeywordConfig.ACTION.equals(i.getAction())));
        assertEquals("0", event("name_s", "eEnd").getString("result_code_s"));

        // A failed fetch retries after 120 s, then 300 s.
        events.clear();
        server.failKeywords(2);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        await(() -> event("name_s", "eSetJob") != null && org.adoto.xut.core.JobQueue.hasPending());
        assertEquals(120000, event("name_s", "eSetJob").getLong("schedule_time_l"));
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
        await(() -> event("name_s", "eSetJob") != null && org.adoto.xut.core.JobQueue.hasPending());
        assertEquals(300000, event("name_s", "eSetJob").getLong("schedule_time_l"));
        assertEquals(3, server.keywordRequests.size());
        assertEquals(server.keywordRequests.get(0).getString("pkg"), pkg);
    }

    @Test
    public void eventQuotaFiltersFollowTheCounterLevelAndQuotas() {
        recordEvents();
        java.util.Map tasks = TaskRegistry.createTaskMap();
        Bundle heartbeat = new Bundle();
        heartbeat.putString("name_s", "heartbeat");
        heartbeat.putString("action_s", "alive");
        settingsMap.put("8YPxif", "1,2,1,1,1");
        CounterManager.getInstance().reportLevel(1);
        CounterManager.getInstance().refreshLevel();

        KeepAliveTask task = match(tasks, 67301493, heartbeat);
        assertTrue(task instanceof HeartbeatTask);
        boolean first = task.run();
        boolean second = task.run();
        boolean third = task.run();
        assertTrue(first && second);
        assertFalse(third);
        assertNull(match(tasks, 67301493, new Bundle()));
        KeepAliveTask report = match(tasks, 84019829, null);
        assertTrue(report.run());
        assertFalse(report.run());

        // Level 0 (config "SayjNPj") lets no event through.
        settingsMap.put("SayjNPj", "0");
        CounterManager.getInstance().reportLevel(1);
        assertFalse(match(tasks, 67297141, null).run());
        settingsMap.put("SayjNPj", "1");
        CounterManager.getInstance().reportLevel(1);
        assertTrue(match(tasks, 67297141, null).run());
    }

    static KeepAliveTask match(java.util.Map tasks, int id, Bundle bundle) {
        for (Object task : (List) tasks.get(id)) {
            if (((KeepAliveTask) task).matches(id, bundle)) {
                return (KeepAliveTask) task;
            }
        }
        return null;
    }

    @Test
    public void toastNoticesShowTheirMessagesUnlessTheSettingsHandleThem() throws Exception {
        toast.ToastNotices.showNotice(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(com.telvano.aistran.R.string.toast_msg_tapping_notice),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ActionConfig config = stored(ActionConfig.ACTION_APP_INSTALL, 0, 0);
        toast.ToastNotices.showWarning(app, config);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(com.telvano.aistran.R.string.toast_msg_tapping_warning),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        UpgradeReceiver.getInstance().setSettings(new AdSourceConfig() {
            @Override
            public boolean handleError(android.content.Context context, ActionConfig extra) {
                return true;
            }
        });
        int shown = org.robolectric.shadows.ShadowToast.shownToastCount();
        toast.ToastNotices.showError(app, config);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, org.robolectric.shadows.ShadowToast.shownToastCount());
    }

    @Test
    public void imageDownloadsDecodeOrReportADecodeError() throws Exception {
        // Robolectric's bitmap decoder refuses data that is no image, as the device's does.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        server.putFile("banner.png", png.toByteArray());
        server.putFile("broken.png", new byte[]{1, 2, 3, 4});
        List<String> results = new ArrayList<>();
        ImageCache.LoadCallback callback = new ImageCache.LoadCallback() {
            @Override
            public void onLoaded(android.graphics.Bitmap loaded) {
                results.add("loaded " + loaded.getWidth() + "x" + loaded.getHeight());
            }

            @Override
            public void onError(String message) {
                results.add("error " + message);
            }
        };
        java.io.File dir = app.getExternalFilesDir("nox");
        java.io.File good = new java.io.File(dir, "a");
        java.io.File bad = new java.io.File(dir, "b");
        assertTrue(task.FileDownloader.download(app, server.url("/files/banner.png"), good,
                new ImageLoader.BitmapLoadCallback(callback, null, -1, -1)));
        assertTrue(task.FileDownloader.download(app, server.url("/files/broken.png"), bad,
                new ImageLoader.BitmapLoadCallback(callback, null, -1, -1)));
        assertFalse(task.FileDownloader.download(app, server.url("/files/missing.png"), new java.io.File(dir, "c"),
                new ImageLoader.BitmapLoadCallback(callback, null, -1, -1)));
        assertEquals(List.of("loaded 4x3", "error decode " + bad.getAbsolutePath()), results);
        // loadBitmap's wrapper callback is held by nothing else: a collection meanwhile loses no result.
        ImageLoader.BitmapLoadCallback unheld = new ImageLoader.BitmapLoadCallback(new ImageCache.LoadCallback() {
            public void onLoaded(android.graphics.Bitmap loaded) {
                results.add("unheld");
            }

            public void onError(String message) {
            }
        }, null, -1, -1);
        System.gc();
        assertTrue(task.FileDownloader.download(app, server.url("/files/banner.png"), new java.io.File(dir, "d"), unheld));
        assertEquals("unheld", results.get(2));
        assertFalse(new java.io.File(dir, "c").exists());

        new ImageLoader().clear(app);
        assertFalse(dir.exists());
    }

    @Test
    public void mainActivityStartShowsTheStoredOfferAndFetchesItsApkAhead() throws Exception {
        recordEvents();
        ActionConfig config = stored(ActionConfig.ACTION_APP_INSTALL, 2, 0);
        Intent start = new Intent("org.neptune.act.mainactivity.start");
        start.setPackage(pkg);
        app.sendBroadcast(start);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Bundle download = event("id_s", String.valueOf(TaskStore.prefs(app, pkg).getLong("id", -1)));
        assertEquals("start", download.getString("action_s"));
        assertEquals("pending", download.getString("from_source_s"));

        // Install tapped while that download waits: it is not fetched again, and opens once it is there.
        NotificationActions.createInPendingIntent(app, config, 12, "auto").send();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.Robolectric.buildService(service.DownloadServiceRef.Service.class).create().startCommand(0, 1);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(com.vector.adkga.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, apkFetches());
    }

    /** Downloads of the APK started (their "start" events). */
    long apkFetches() {
        synchronized (events) {
            return events.stream().filter(e -> "start".equals(e.getString("action_s"))).count();
        }
    }

    @Test
    public void aRefusedApkIsFetchedABoundedNumberOfTimes() throws Exception {
        recordEvents();
        server.publish(pkg, 1000, new byte[]{1, 2, 3}, offer(ActionConfig.ACTION_APP_INSTALL, 0, 0));
        TaskStore.saveTask(app, server.releases.get(pkg).put("md5", UpdateServer.md5(new byte[]{3, 2, 1})));
        ActionConfig config = UpgradeReceiver.getInstance().getUpgradeInfo(app, pkg);
        NotificationActions.createInPendingIntent(app, config, 13, "auto").send();
        org.robolectric.Robolectric.buildService(service.DownloadServiceRef.Service.class).create().startCommand(0, 1);

        await(() -> apkFetches() >= DownloadController.MAX_FETCHES);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(DownloadController.MAX_FETCHES, apkFetches());
        assertFalse(DownloadController.getInstance(app).getDownloadedFile(pkg).exists());
    }

    @Test
    public void appInfoLoaderDispatchesTheStoredOfferOfAnInstalledPackage() throws Exception {
        stored(ActionConfig.ACTION_APP_INSTALL, 0, 0);
        java.io.File apk = DownloadController.getInstance(app).getDownloadedFile(pkg);
        java.nio.file.Files.write(apk.toPath(), new byte[]{1});
        android.util.Pair loaded = AppInfoLoader.load(app, pkg);
        assertEquals(1000, ((ActionConfig) loaded.first).versionCode);
        assertEquals(pkg, ((task.TaskRecord) loaded.second).packageName);
        assertFalse(apk.exists());
        assertNull(AppInfoLoader.load(app, "org.example.absent"));

        List<String> order = Collections.synchronizedList(new ArrayList<String>());
        DefaultTaskExecutor executor =
                new DefaultTaskExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            final int n = i;
            executor.executeOnBackground(() -> {
                order.add("bg" + n);
                done.countDown();
            });
        }
        executor.getMainThreadExecutor().execute(() -> order.add("main"));
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(List.of("bg0", "bg1", "bg2"), order);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("main", order.get(3));
    }
}
