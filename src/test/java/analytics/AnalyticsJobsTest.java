package analytics;

import android.app.Application;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;

import app.core.SdkFacade;
import app.lifecycle.AnalyticsManager;
import app.upload.DeviceRequest;
import collect.CollectionServer;

import static analytics.AnalyticsTestSupport.await;
import static analytics.AnalyticsTestSupport.installKey;
import static analytics.AnalyticsTestSupport.rsaKeyPair;
import static org.junit.Assert.assertTrue;

/** The analytics jobs as the app's start (App -> Fornax -> SdkInitializer) sets them up. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    @Test
    public void dispatchedEventIsUploadedAfterStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyPair keys = rsaKeyPair();
        try (CollectionServer server = new CollectionServer(keys.getPrivate())) {
            installKey(app, keys.getPublic());
            DeviceRequest.serverUrl = server.url();
            AnalyticsManager manager = AnalyticsManager.getInstance();
            await(manager::isStarted, null);

            Bundle bundle = new Bundle();
            bundle.putString("action_s", "jobs_test");
            SdkFacade.dispatchEvent("PH", 67247477, bundle);

            await(() -> server.acceptedEventIds().contains("67247477"),
                    () -> manager.getScheduler().scheduleTrigger("test", 0));
        }
    }
}
