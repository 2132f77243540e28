package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IdSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import activation.ActivationServer;
import app.config.KeywordConfig;
import app.core3.PrefStore;
import app.device.AdPrefs;
import app.device.AdvertisingIdConnection;
import app.device.DeviceEnvCheck;
import app.device.DeviceInfoUtils;
import app.device.PrefsNameProvider;
import app.device.XorStringUtils;
import app.event.EventRecorder;
import app.prefs.PreferencesFactory;
import app.register.RegistrationReceiver;
import app.security.XposedDetector;
import app.telemetry2.OaidFetcher;
import device.params.ActivationParams;
import device.sim.DefaultMultiSimIdReader;
import device.sim.GeminiSimIdReader;
import device.sim.MsimDeviceIdReader;

/**
 * Activation against the loopback server: the app started by Robolectric (App.initNetwork ->
 * ActivationSdk.init -> EventManager) is pointed at it with its own ActivationParams.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    /** The run's own params: the report endpoint is the loopback server. */
    static final class LoopbackParams extends ActivationParams {
        final String url;

        LoopbackParams(String url) {
            this.url = url;
        }

        @Override
        public String getReportUrl() {
            return url;
        }
    }

    ActivationServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ActivationServer();
        EventManager.getInstance().config = new LoopbackParams(server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static boolean broadcastSent(Application app, String action, String source) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && source.equals(intent.getStringExtra("source"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startTriggerActivatesAndStoresTheReply() throws Exception {
        // A new scheduler sends its "init_start_bn" trigger, as EventManager.start does.
        EventManager.getInstance().resetScheduler();
        waitFor(() -> broadcastSent(app, RegistrationReceiver.ACTION, "start"));

        ActivationServer.Activation last = server.byAction("start").get(server.byAction("start").size() - 1);
        assertTrue(last.path.endsWith("/RegisterActivate"));
        assertEquals(app.getPackageName(), last.packageName);
        assertEquals(last.token, PrefStore.getToken());
        assertTrue(PrefStore.getServerActivateTime() > 0);
        assertEquals(last.channelId, PrefStore.getChannel());
    }

    @Test
    public void failedRepliesLeaveTheTokenAndCountAsFailures() throws Exception {
        server.mode = ActivationServer.Mode.HTTP_ERROR;
        PrefStore.saveToken("tk-before");
        for (ActivationServer.Mode mode : new ActivationServer.Mode[]{ActivationServer.Mode.HTTP_ERROR, ActivationServer.Mode.BAD_FRAME}) {
            server.mode = mode;
            int failures = EventRecorder.getInstance().getFailures("start");
            int seen = server.activations.size();
            waitFor(() -> EventManager.getInstance().scheduler != null);
            EventManager.getInstance().scheduler.schedule("init_start_bn");
            waitFor(() -> server.activations.size() > seen && EventRecorder.getInstance().getFailures("start") > failures);
            assertEquals("tk-before", PrefStore.getToken());
        }
    }

    @Test
    public void triggerBroadcastsPingsAndForwardedEventsReachTheScheduler() throws Exception {
        EventManager.getInstance().resetScheduler();
        PrefStore.putLong("nrf_act_custom_sta", 0L);
        EventManager.sendEvent("user_event");
        waitFor(() -> PrefStore.getInt("nrf_act_custom_sta", 0L) == 2);
        int custom = server.byAction("custom").size();
        // A reported custom trigger is not sent again; the ping reaches the scheduler once that is reset.
        PrefStore.putLong("nrf_act_custom_sta", 0L);
        EventManager.lastPingTime = 0;
        EventManager.pingThrottled();
        EventManager.getInstance().forwardEvent("adid_poll_bn");
        waitFor(() -> server.byAction("custom").size() > custom && !server.byAction("adid").isEmpty());
    }

    @Test
    public void keywordChannelCorrectsTheSavedChannel() throws Exception {
        server.mode = ActivationServer.Mode.HTTP_ERROR;
        ChannelCorrectionReceiver.correctionCount = -1;
        ChannelCorrectionReceiver.register();
        String channel = "kw_" + System.nanoTime();
        PreferencesFactory.getPreferences(app, "loki_kws_pref").edit().putString("channel", channel).commit();
        Intent intent = new Intent(KeywordConfig.ACTION);
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        waitFor(() -> channel.equals(PrefStore.getChannel()));
    }

    @Test
    public void deviceIdentifiers() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3d4");
        SharedPreferences prefs = app.getSharedPreferences(PrefsNameProvider.getPrefsName(app), 0);
        // Read afresh until the app start's own background read (warmUp) is out of the way.
        waitFor(() -> {
            DeviceInfoUtils.cachedAndroidId = "";
            prefs.edit().remove("key_and").commit();
            return "a1b2c3d4".equals(DeviceInfoUtils.getAndroidId(app))
                    && XorStringUtils.xorWithKey("a1b2c3d4", 200).equals(prefs.getString("key_and", ""));
        });
        assertEquals("a1b2c3d4", AdPrefs.getAndId());

        AdvertisingIdConnection.advertisedResult = null;
        new AdvertisingIdConnection(app).fetchAdId();
        assertEquals("N/A", AdvertisingIdConnection.advertisedResult);

        // No OAID service answers: the 2 s timeout gives "N/A"; a later fetch reaches the SDK again.
        MdidSdkHelper.supplier = null;
        // Background getOaid() calls of the app start begin no fetch from here; a fetch begun in an
        // earlier test lost its timeout when Robolectric reset the main looper.
        OaidFetcher.retryCount = 2;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        OaidFetcher.inProgress = false;
        OaidFetcher.setOaid("");
        AtomicReference<String> first = new AtomicReference<>();
        OaidFetcher.fetch((success, oaid) -> first.set(success + ":" + oaid));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("false:N/A", first.get());
        MdidSdkHelper.supplier = new IdSupplier() {
            @Override
            public boolean isSupported() {
                return true;
            }

            @Override
            public String getOAID() {
                return "oaid-42";
            }
        };
        try {
            AtomicReference<String> second = new AtomicReference<>();
            OaidFetcher.fetch((success, oaid) -> second.set(success + ":" + oaid));
            assertEquals("true:oaid-42", second.get());
            assertEquals("oaid-42", OaidFetcher.getOaid());
        } finally {
            MdidSdkHelper.supplier = null;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        assertNull(new DefaultMultiSimIdReader().getDeviceIds());
        assertNull(new GeminiSimIdReader(app).readDeviceIds());
        assertNull(new MsimDeviceIdReader(app).getDeviceIds());
    }

    @Test
    public void environmentChecksAnswerOnTheHost() {
        DeviceEnvCheck.isRooted(app);
        DeviceEnvCheck.isVirtualApp(app);
        // A host stack does not end in ZygoteInit, so it counts as suspicious.
        assertTrue(DeviceEnvCheck.isStackTraceSuspicious(new Throwable()));
        assertFalse(new XposedDetector(new Throwable()).hasXposedClass());
    }
}
