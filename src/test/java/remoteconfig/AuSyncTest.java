/*
 * Checks one full attribute-update sync against the loopback server. A module "main" with
 * theme=dark is served and MainActivity is started, then a sync runs. The test expects an
 * onCloudAttributeUpdate call to Dart carrying the module name and its attributes as JSON, the
 * value readable through SdkFacade.getConfig, and at least one request on /v6/c/u. sent() filters
 * the calls recorded on the activity's Dart executor down to that one method.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import app.core.SdkFacade;
import com.telvano.aistran.MainActivity;
import configserver.ConfigServer;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.au")
public class AuSyncTest {
    @Test
    public void auReplyValuesAreStoredAndReachDartThroughTheMainListener() throws Exception {
        try (ConfigServer server = RcSupport.startServer()) {
            server.putModule("main", 3, Collections.singletonMap("theme", "dark"));
            // setup() takes the activity through create, start and resume before the sync is
            // posted, so its Flutter engine already exists when the reply is handled.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            RcSupport.sync();

            RcSupport.await(() -> !sent(activity).isEmpty());
            MethodCall call = sent(activity).get(0);
            JSONObject json = new JSONObject((String) call.arguments);
            assertEquals("main", json.getString("module"));
            assertEquals("dark", json.getJSONObject("attributes").getString("theme"));
            // With "light" as the default, a result of "dark" shows that the synced value was
            // stored.
            assertEquals("dark", SdkFacade.getConfig("theme", "light"));
            assertTrue(server.received("/v6/c/u").size() >= 1);
        }
    }

    private static java.util.List<MethodCall> sent(Activity activity) {
        java.util.List<MethodCall> calls = new java.util.ArrayList<>();
        for (Map.Entry<String, MethodCall> e : ((MainActivity) activity).getFlutterEngine().getDartExecutor().sentToDart) {
            if ("onCloudAttributeUpdate".equals(e.getValue().method)) {
                calls.add(e.getValue());
            }
        }
        return calls;
    }
}
