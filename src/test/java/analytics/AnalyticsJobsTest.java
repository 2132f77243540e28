/*
 * Robolectric tests that run the analytics started by the app against a local CollectionServer.
 * setUp creates an RSA pair, gives the private key to the server and the public key to the app,
 * points DeviceRequest at the server and waits for the manager to start. Most tests then trigger
 * an upload and use await to poll until the server shows the expected accepted event, upload
 * status or extras. The encoding test instead swaps in a MockWebServer and inspects the raw
 * request.
 */
package analytics;

import android.app.Application;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.security.KeyPair;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import analytics.upload.UploadTrigger;
import app.analytics.SdkFactory;
import app.core.SdkFacade;
import app.events.SimplifyEvent;
import app.lifecycle.AnalyticsManager;
import app.upload.DeviceRequest;
import collect.CollectionServer;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static analytics.AnalyticsTestSupport.await;
import static analytics.AnalyticsTestSupport.installKey;
import static analytics.AnalyticsTestSupport.rsaKeyPair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The analytics jobs as the app's start (App -> Fornax -> SdkInitializer) sets them up, against
 * the collection server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    private Application app;
    private KeyPair keys;
    private CollectionServer server;
    private AnalyticsManager manager;

    /**
     * Runs before each test. The server can decrypt only uploads made with the public key
     * installed here, which is why swapping that key makes uploads fail.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        keys = rsaKeyPair();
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

    /**
     * True when any accepted parameter text for the event id contains the given text.
     */
    private boolean accepted(String eventId, String text) {
        for (String params : server.acceptedParams(eventId)) {
            if (params.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A delay of 0 asks the pb channel for an upload right away. Tests hand this to await
     * alongside their condition.
     */
    private void uploadSoon() {
        manager.getPbChannel().scheduleTrigger("test", 0);
    }

    @Test
    public void startUpJoinsTrackersAndHttpMetrics() throws Exception {
        // an event of another area goes SdkFacade -> tracker -> TaskQueue -> pb channel -> upload,
        // and the metrics listener reports that upload call (request body size from body-end)
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "start_join");
        SdkFacade.dispatchEvent("PH", 67247477, bundle);
        await(() -> accepted("67247477", "start_join"), this::uploadSoon);
        // The second wait looks for a report under id 84017781 whose req_body_size_l is above
        // zero, which shows the metrics listener measured the upload body.
        await(() -> {
            for (String params : server.acceptedParams("84017781")) {
                if (new JSONObject(params).getLong("req_body_size_l") > 0) {
                    return true;
                }
            }
            return false;
        }, this::uploadSoon);
    }

    @Test
    public void rejectedUploadKeepsEventsForTheNextTry() throws Exception {
        // With an unrelated public key installed, the server can't read the upload and records it
        // with status 3.
        installKey(app, rsaKeyPair().getPublic());
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "kept_after_reject");
        SdkFacade.dispatchEvent("PH", 67247477, bundle);
        await(() -> server.uploads.stream().anyMatch(u -> u.status == 3), this::uploadSoon);

        // Restoring the matching key and seeing the same event accepted later shows the failed
        // upload didn't drop it.
        installKey(app, keys.getPublic());
        await(() -> accepted("67247477", "kept_after_reject"), this::uploadSoon);
    }

    @Test
    public void simplifyChannelUploadsUnderItsSdkName() throws Exception {
        manager.getAdSimplify().postEvent(new SimplifyEvent(555, "simplify_value", System.currentTimeMillis()));
        // Status 0 is the status the tests look for on a successful upload; the method list must
        // name "starksdk" and the parameters must carry the posted value.
        await(() -> server.uploads.stream().anyMatch(u -> u.status == 0 && u.methods.contains("starksdk")
                && u.params.contains("simplify_value")), null);
    }

    @Test
    public void statsUploadCarriesRegisteredExtras() throws Exception {
        SdkFacade.registerCallback((bundle, context) -> bundle.putString("extra_probe_s", "on"));
        // a callback registering another while the extras are gathered costs no other callback its keys
        Thread caller = Thread.currentThread();
        for (String key : new String[] {"extra_first_s", "extra_second_s"}) {
            SdkFacade.registerCallback((bundle, context) -> {
                bundle.putString(key, "on");
                if (Thread.currentThread() == caller) {
                    SdkFacade.registerCallback((more, moreContext) -> { });
                }
            });
        }
        Bundle extras = manager.collectBundles();
        // Both keyed callbacks must still have run despite the registrations made during
        // collection.
        assertTrue(extras.containsKey("extra_first_s") && extras.containsKey("extra_second_s"));
        // A stats upload should carry the extras gathered from the first callback; format 2 is the
        // value the test expects on it.
        manager.getStatsUploader().scheduleUpload(1);
        await(() -> server.uploads.stream().anyMatch(u -> u.status == 0 && u.format == 2
                && u.extras != null && u.extras.contains("extra_probe_s")), null);
    }

    @Test
    public void uploadAfterAThrowingResultCallbackStillRuns() throws Exception {
        Bundle first = new Bundle();
        first.putString("first_s", "callback_throws");
        // Waits until no upload is running, so this trigger isn't skipped while another upload is
        // in progress.
        await(() -> !UploadTrigger.running.get(), null);
        UploadTrigger.triggerUpload(first, manager.getConfig(), kind -> {
            throw new IllegalStateException("result callback");
        });
        Bundle second = new Bundle();
        second.putString("second_s", "sent_after");
        // Keeps triggering the second upload until the server shows one carrying "second_s",
        // proving the throwing callback didn't block later uploads.
        await(() -> server.uploads.stream().anyMatch(u -> u.status == 0 && u.extras != null
                && u.extras.contains("second_s")),
                () -> UploadTrigger.triggerUpload(second, manager.getConfig(), kind -> { }));
    }

    @Test
    public void uploadBodyIsInTheEncodingItsHeaderNames() throws Exception {
        MockWebServer plain = new MockWebServer();
        // Port 0 lets the system pick a free loopback port.
        plain.start(InetAddress.getByName("127.0.0.1"), 0);
        DeviceRequest.serverUrl = plain.url("/alexAnalytics").toString();
        await(() -> !UploadTrigger.running.get(), null);
        UploadTrigger.triggerUpload(new Bundle(), manager.getConfig(), kind -> { });
        RecordedRequest request = plain.takeRequest(20, TimeUnit.SECONDS);
        plain.shutdown();
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        // the header byte (version 9) comes first once the body is decoded as labelled
        assertEquals(9, new GZIPInputStream(request.getBody().inputStream()).read());
    }

    @Test
    public void taggedEventsAreCountedAndFlushed() throws Exception {
        // Two reports of the same tag should arrive as one event whose event_count_l is 2.
        SdkFactory.create("AlexSDK").reportTag("counted_tag");
        SdkFactory.create("AlexSDK").reportTag("counted_tag");
        // Wakes the pb channel so the counted tag is flushed without a scheduled trigger.
        manager.getPbChannel().onWake();
        await(() -> accepted("67297397", "counted_tag"), null);
        JSONObject counts = null;
        for (String params : server.acceptedParams("67297397")) {
            if (params.contains("counted_tag")) {
                counts = new JSONObject(params);
            }
        }
        assertTrue(counts.getInt("event_count_l") == 2);
    }

    @Test
    public void mistypedParameterRefusesTheEventAndIsReported() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("action_s", "mistyped_event");
        // The _l suffix asks for a number, but the value is text, so the event is expected to be
        // refused.
        bundle.putString("count_l", "not a number");
        SdkFacade.dispatchEvent("PH", 67247477, bundle);
        // The refusal is expected to arrive under id 67276405, with parameters that name the bad
        // key "count_l".
        await(() -> accepted("67276405", "count_l"), this::uploadSoon);
        assertTrue(!accepted("67247477", "mistyped_event"));
    }
}
