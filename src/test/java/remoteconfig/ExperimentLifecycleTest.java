/*
 * Follows one experiment through its life against the loopback server. A sync stores it as an
 * export and marks it active; reading one of its keys begins it and puts its id into the analytics
 * token. After the server drops it, a refetch broadcast removes it, clears the token and reports
 * the stored reply. The tracker under StatsReporter.EVENT_NAME is swapped for a capturing one
 * before the refetch, so that report lands in refetchEvents.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.analytics.SdkFactory;
import app.analytics.event.EventTracker;

import app.core.SdkFacade;
import app.core2.SdkRegistry;
import app.experiment.ExperimentManager;
import app.experiment.LocalStore;
import app.experiment.StatsReporter;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.exp")
public class ExperimentLifecycleTest {
    @Test
    public void beginAndFinishChangeTheStoredExperimentsAndTheAnalyticsToken() throws Exception {
        try (ConfigServer server = RcSupport.startServer()) {
            // Expires an hour from now, far beyond the 10 s limit of each RcSupport.await.
            server.putExperiment("f1", "l1", "v1", System.currentTimeMillis() + 3600_000L, Collections.singletonList("exp_key"));
            RcSupport.sync();
            RcSupport.await(() -> LocalStore.loadExports().size() == 1 && ExperimentManager.activeExperiments.size() == 1);

            // Reading a key of the experiment begins it: the token for analytics now names it.
            SdkFacade.getConfig("exp_key", "d");
            RcSupport.await(() -> token() != null);
            assertTrue(token().contains("\"fid\":\"f1\""));
            RcSupport.await(() -> LocalStore.loadExports().get(0).begun);

            // The server drops it; a tags-updated refetch finishes it and reports the stored reply (count 1).
            List<Bundle> refetchEvents = new ArrayList<>();
            SdkFactory.trackers.put(StatsReporter.EVENT_NAME, new EventTracker(StatsReporter.EVENT_NAME) {
                @Override
                public void trackEvent(int eventId, Bundle params) {
                    // Keeps only events whose action_s matches and that carry count_l; anything
                    // else sent under the same event name is ignored.
                    if ("".equals(params.getString("action_s")) && params.containsKey("count_l")) {
                        refetchEvents.add(params);
                    }
                }
            });
            app.device.SamplingGate.thresholdCache.put("100", 1);
            server.clearExperiments();
            // setPackage limits delivery of this broadcast to receivers in the app's own package.
            Intent refetch = new Intent("MEtJaRdHrRkcPbFJIIdCibDdOAkGZAIg").setPackage(RuntimeEnvironment.getApplication().getPackageName());
            RuntimeEnvironment.getApplication().sendBroadcast(refetch);
            // The report is awaited on its own below, so it may arrive before or after the removal
            // and the token clearing.
            RcSupport.await(() -> LocalStore.loadExports().isEmpty() && token() == null);
            RcSupport.await(() -> !refetchEvents.isEmpty());
            assertEquals(1, refetchEvents.get(0).getInt("count_l"));
        }
    }

    private static String token() {
        return SdkRegistry.getTokenProvider().getToken();
    }
}
