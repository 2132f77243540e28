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
    }

    @After
    public void tearDown() throws Exception {
        SdkRegistry.component = original;
        SdkRegistry.bridge = originalBridge;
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
}
