package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import kotlin.Unit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** requestAndParse: base_info + fill posted as JSON, reply parsed, failures as DataException codes. */
@RunWith(RobolectricTestRunner.class)
public class SyncJsonRequestTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String post(String url) throws DataException {
        return SyncJsonRequest.requestAndParse(url, json -> {
            try {
                json.put("code", "ABC123");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return Unit.INSTANCE;
        }, json -> json.optString("data", null));
    }

    private int failure(String url) {
        try {
            post(url);
            fail();
            return 0;
        } catch (DataException e) {
            return e.code;
        }
    }

    @Test
    public void postsAndParses() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":\"redeemed\"}"));
        assertEquals("redeemed", post(server.url("/stream/apply/equity").toString()));
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        JSONObject body = new JSONObject(sent.getBody().readUtf8());
        assertEquals("ABC123", body.getString("code"));
        assertEquals(android.os.Build.MODEL, body.getJSONObject("base_info").getString("model"));
        assertNull(sent.getHeader("Cookie"));
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        String url = server.url("/stream/apply/equity").toString();
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(-993, failure(url));
        server.enqueue(new MockResponse().setBody("not json"));
        assertEquals(-995, failure(url));
        server.enqueue(new MockResponse().setBody("{\"other\":1}"));
        assertEquals(-994, failure(url));
        server.shutdown();
        assertEquals(-996, failure(url));
    }
}
