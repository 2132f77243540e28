package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import api.LoginCallback;
import app.account.UserAgentProvider;
import app.profile.Account;
import app.session.CookieHeaderInjector;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import sdk.core.Sdk;

/** The account engine: HttpEngineFactory -> OkHttp -> interceptors -> parser -> callbacks. */
@RunWith(RobolectricTestRunner.class)
public class HttpEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final List<String> reports = new ArrayList<>();
    private final List<Integer> apiErrors = new ArrayList<>();

    static class Recorder implements LoginCallback<Object> {
        boolean started, startedAtOnce, finished, onMain = true;
        Object result;
        Integer code;
        String message;

        void main() {
            onMain &= Looper.myLooper() == Looper.getMainLooper();
        }

        public void onStart() { started = true; }
        public void onFinish() { main(); finished = true; }
        public void onSuccess(Object r) { main(); result = r; }
        public void onError(int c, String m) { main(); code = c; message = m; }
    }

    /** Signs in the request hook, keeps the body text the response hook reads. */
    static class Reader extends ResponseBodyReader {
        final List<String> bodies = new ArrayList<>();

        @Override
        public Request addHeaders(Request request) {
            return request.newBuilder().header("Cookie", "psu=7").build();
        }

        @Override
        public String handleBody(String body) {
            bodies.add(body);
            return body;
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Sdk.setReporter((id, bundle) -> reports.add(id + ":" + bundle.getString("result_code_s")));
        Sdk.setCallbacks((ctx, code, msg) -> apiErrors.add(code));
    }

    @After
    public void tearDown() throws Exception {
        Sdk.setReporter(null);
        Sdk.setCallbacks(null);
        server.shutdown();
    }

    private Recorder call(int method, Object body, app.network.Interceptor reader) throws Exception {
        return call(HttpEngineFactory.create(context), method, body, reader);
    }

    private Recorder call(HttpEngine engine, int method, Object body, app.network.Interceptor reader) throws Exception {
        Recorder cb = new Recorder();
        engine.newRequest().setUrl(server.url("/user/getinfo").toString()).setMethod(method).setBody(body)
                .setParser(new JsonDataParser(context)).addInterceptor(reader).setCallback(cb);
        engine.execute();
        cb.startedAtOnce = cb.started;
        for (long end = System.currentTimeMillis() + 10000; !cb.finished && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(cb.finished);
        assertTrue(cb.onMain);
        return cb;
    }

    @Test
    public void getPostDeleteWithInterceptorsAndEnvelope() throws Exception {
        String envelope = "{\"error_code\":0,\"data\":\"hello\"}";
        server.enqueue(new MockResponse().setBody(envelope));
        server.enqueue(new MockResponse().setBody("{\"data\":\"posted\"}"));
        server.enqueue(new MockResponse().setBody(envelope));
        Reader reader = new Reader();

        Recorder ok = call(0, null, reader);
        assertTrue(ok.startedAtOnce);
        assertEquals("hello", ok.result);
        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        assertEquals("psu=7", get.getHeader("Cookie"));
        assertEquals(envelope, reader.bodies.get(0));

        RequestBody form = RequestBody.create("a=1", MediaType.get("application/x-www-form-urlencoded"));
        assertEquals("posted", call(17, form, new Reader()).result);
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("a=1", post.getBody().readUtf8());

        call(34, null, new Reader());
        assertEquals("DELETE", server.takeRequest().getMethod());
        assertTrue(reports.contains("67244149:success"));
    }

    @Test
    public void sessionCookieGoesOnTheRequest() throws Exception {
        Account account = new Account();
        account.psu = "u42";
        server.enqueue(new MockResponse().setBody("{}"));
        call(0, null, new CookieHeaderInjector(context, account));
        RecordedRequest unsigned = server.takeRequest();
        assertNull(unsigned.getHeader("Cookie"));
        assertEquals(UserAgentProvider.getUserAgent(), unsigned.getHeader("User-Agent"));

        account.publicKey = "server-key";
        account.sessionKey = "client-key";
        server.enqueue(new MockResponse().setBody("{}"));
        call(0, null, new CookieHeaderInjector(context, account));
        assertEquals("psu=u42", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void errorPaths() throws Exception {
        // error_code != 0 reaches the global hook, then onError with the server's code
        server.enqueue(new MockResponse().setBody("{\"error_code\":4001,\"error_msg\":\"denied\"}"));
        Recorder denied = call(0, null, new Reader());
        assertEquals(Integer.valueOf(4001), denied.code);
        assertEquals("denied", denied.message);
        assertEquals(List.of(4001), apiErrors);

        server.enqueue(new MockResponse().setBody(""));
        assertEquals(Integer.valueOf(-4115), call(0, null, new Reader()).code);

        // offline: answered on the caller's thread, readers see null
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Reader offline = new Reader();
        Recorder noNet = call(0, null, offline);
        assertEquals(Integer.valueOf(-4114), noNet.code);
        assertTrue(!noNet.started);
        assertNull(offline.bodies.get(0));
        assertTrue(reports.contains("67244149:No network connection"));
        shadowOf(cm).setActiveNetworkInfo(online);

        // I/O failure: nothing listens any more
        server.shutdown();
        assertEquals(Integer.valueOf(-4113), call(0, null, new Reader()).code);
    }

    @Test
    public void onlyTimeoutsAreSentAgain() throws Exception {
        // two timeouts, then the last resend answers: the readers read that answer too
        String envelope = "{\"error_code\":0,\"data\":\"hello\"}";
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setBody(envelope));
        OkHttpEngine engine = (OkHttpEngine) HttpEngineFactory.create(context);
        engine.client = engine.client.newBuilder().readTimeout(300, TimeUnit.MILLISECONDS).build();
        Reader reader = new Reader();
        assertEquals("hello", call(engine, 0, null, reader).result);
        assertEquals(List.of(envelope), reader.bodies);
        assertEquals(3, server.getRequestCount());

        // a dropped connection is an error and is not sent again
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        server.enqueue(new MockResponse().setBody(envelope));
        assertEquals(Integer.valueOf(-4113), call(0, null, new Reader()).code);
        assertEquals(4, server.getRequestCount());
    }
}
