package analytics;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.util.List;

import app.lifecycle.AnalyticsManager;
import app.metrics.MetricsEventListener;
import app.metrics2.SdkInitializer;
import app.metrics2.SessionTracker;
import app.upload.DeviceRequest;
import collect.CollectionServer;

import static analytics.AnalyticsTestSupport.await;
import static analytics.AnalyticsTestSupport.installKey;
import static analytics.AnalyticsTestSupport.rsaKeyPair;
import static org.junit.Assert.assertEquals;

/**
 * The start-up job right after the app's own start (App -> Fornax -> SdkInitializer). Analytics
 * starts once per class loader, so the dummy instrumented package gives this class a fresh sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.analytics")
public class AnalyticsStartTest {

    @Test
    public void appStartStartsAnalyticsAndSendsProcessStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        synchronized (MetricsEventListener.listeners) {
            assertEquals(1, MetricsEventListener.listeners.size());
            assertEquals(SdkInitializer.class,
                    MetricsEventListener.listeners.get(0).getClass().getEnclosingClass());
        }
        List<?> callbacks = ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks");
        assertEquals(1, callbacks.stream().filter(c -> c instanceof SessionTracker).count());

        AnalyticsManager manager = AnalyticsManager.getInstance();
        await(manager::isStarted, null);
        // uploads wait for the paused clock: point them at loopback first
        KeyPair keys = rsaKeyPair();
        try (CollectionServer server = new CollectionServer(keys.getPrivate())) {
            installKey(app, keys.getPublic());
            DeviceRequest.serverUrl = server.url();
            await(() -> server.acceptedParams("67301493").stream().anyMatch(p -> p.contains("process_start")),
                    () -> manager.getPbChannel().scheduleTrigger("test", 0));
        }
    }
}
