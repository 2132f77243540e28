package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;

import app.metrics2.SessionTracker;
import app.upload.DeviceRequest;
import collect.CollectionServer;

import static analytics.AnalyticsTestSupport.await;
import static analytics.AnalyticsTestSupport.installKey;
import static analytics.AnalyticsTestSupport.rsaKeyPair;

/**
 * Screen/network reactions and activity sessions. The app registers the receiver and the session
 * tracker on the Application of its first start, which Robolectric replaces for every test, so
 * the test hands them this test's Application the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReactionsTest {
    private Application app;
    private CollectionServer server;
    private AnalyticsManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        KeyPair keys = rsaKeyPair();
        server = new CollectionServer(keys.getPrivate());
        installKey(app, keys.getPublic());
        DeviceRequest.serverUrl = server.url();
        manager = AnalyticsManager.getInstance();
        await(manager::isStarted, null);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private boolean accepted(String eventId, String text) {
        return server.acceptedParams(eventId).stream().anyMatch(p -> p.contains(text));
    }

    @Test
    public void screenOnIsReportedAndFlushes() throws Exception {
        manager.new ScreenNetworkReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> accepted("67301493", "screen_on"), null);
    }

    @Test
    public void activitySessionAndPageDurationAreReported() throws Exception {
        SessionTracker.register(app);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Thread.sleep(350L);
        controller.pause().stop();
        await(() -> accepted("84019829", "app_init") || accepted("84019829", "across_day"),
                () -> manager.getPbChannel().scheduleTrigger("test", 0));
        await(() -> accepted("84040821", "android.app.Activity"),
                () -> manager.getPbChannel().scheduleTrigger("test", 0));
    }
}
