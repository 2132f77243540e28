package app.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import app.upload.BodyRequest;
import header.HeaderBuilder;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import okio.BufferedSource;
import parser.FlatBufferParser;
import util.IoUtils;
import xorstreams.XorInflaterStream;

/** Binary transport: BodyRequest frame out, FlatBufferParser frame in, result kinds, call metrics. */
@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
    static final byte VERSION = 7, KEY = 0x55;
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    static class PingRequest extends BodyRequest {
        PingRequest(Context context, String url) {
            super(context, "Ping");
            setUrl(url);
        }

        @Override public byte getVersion() { return VERSION; }
        @Override public byte getXorKey() { return KEY; }
        @Override public boolean shouldPrecompress() { return true; }
        @Override public boolean hasChecksumPadding() { return true; }
        @Override public void writeHeader(HeaderBuilder builder) { builder.writeInt(8216); }
        @Override public byte[] buildBody() { return "ping".getBytes(StandardCharsets.UTF_8); }
    }

    static class PongParser extends FlatBufferParser {
        PongParser(Context context) { super(context); }

        @Override public void readHeader(BufferedSource source) throws java.io.IOException { source.readShort(); }

        @Override public Object parseBody(ByteBuffer buffer) {
            return StandardCharsets.UTF_8.decode(buffer).toString();
        }
    }

    static byte[] encode(byte[] raw) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(out, new Deflater(9, true));
        deflate.write(raw);
        deflate.close();
        byte[] data = out.toByteArray();
        for (int i = 0; i < data.length; i++) data[i] ^= KEY;
        return data;
    }

    static MockResponse reply(byte version, String text, boolean goodCrc) throws Exception {
        byte[] body = encode(text.getBytes(StandardCharsets.UTF_8));
        CRC32 crc = new CRC32();
        crc.update(body);
        Buffer frame = new Buffer().writeShort(1).writeByte(version).writeInt(body.length)
                .writeInt((int) crc.getValue() + (goodCrc ? 0 : 1)).write(body);
        return new MockResponse().setBody(frame);
    }

    private FetchResult fetch() {
        return fetch(server.url("/ping").toString());
    }

    private FetchResult fetch(String url) {
        return new HttpFetcher(context, new PingRequest(context, url), new PongParser(context)).executeSync();
    }

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void framedRequestAndReply() throws Exception {
        server.enqueue(reply(VERSION, "pong", true));
        FetchResult result = fetch();
        assertEquals(0, result.kind);
        assertEquals("pong", result.body);
        assertEquals(200, result.statusCode);

        RecordedRequest sent = server.takeRequest();
        assertEquals("POST", sent.getMethod());
        Buffer frame = sent.getBody();
        assertEquals(8216, frame.readInt());
        assertEquals(VERSION, frame.readByte());
        int length = frame.readInt();
        int sentCrc = frame.readInt();
        byte[] body = frame.readByteArray(length);
        CRC32 crc = new CRC32();
        crc.update(body);
        assertEquals((int) crc.getValue(), sentCrc);
        byte[] ping = IoUtils.toByteArray(new XorInflaterStream(new java.io.ByteArrayInputStream(body), KEY));
        assertEquals("ping", new String(ping, StandardCharsets.UTF_8));
    }

    @Test
    public void failureKinds() throws Exception {
        server.enqueue(reply(VERSION, "pong", false));
        assertEquals(-3, fetch().kind);
        server.enqueue(reply((byte) (VERSION + 1), "pong", true));
        assertEquals(-3, fetch().kind);
        server.enqueue(new MockResponse().setResponseCode(500));
        FetchResult error = fetch();
        assertEquals(-2, error.kind);
        assertEquals(500, error.statusCode);
        String url = server.url("/ping").toString();
        server.shutdown();
        FetchResult down = fetch(url);
        assertEquals(-1, down.kind);
        assertNotNull(down.error);
    }

    @Test
    public void enqueueRetriesOnceAfterFailure() throws Exception {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(reply(VERSION, "pong", true));
        LinkedBlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        new HttpFetcher(context, new PingRequest(context, server.url("/ping").toString()), new PongParser(context), true,
                builder -> builder.retryOnConnectionFailure(false)).enqueue(new ResultCallback() {
            public void onSuccess(FetchResult result) { outcome.add(result); }
            public void onFailure(Exception e) { outcome.add(e); }
        });
        Object result = outcome.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(result), result instanceof FetchResult);
        assertEquals("pong", ((FetchResult) result).body);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void callMetricsReachRegisteredListener() throws Exception {
        // an IP-literal host: OkHttp makes no DNS lookup for it
        String url = "http://127.0.0.1:" + server.getPort() + "/ping";
        LinkedBlockingQueue<CallMetrics> seen = new LinkedBlockingQueue<>();
        // the app's own start may make calls too: keep this test's calls only
        HttpFetcher.registerTrace(m -> { if (url.equals(String.valueOf(m.url))) seen.add(m); });
        server.enqueue(reply(VERSION, "pong", true));
        assertEquals(0, fetch(url).kind);
        CallMetrics metrics = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull(metrics);
        assertTrue(metrics.finished);
        assertEquals(200, metrics.statusCode);
        assertEquals(url, metrics.url.toString());
        assertEquals(1, metrics.attempts.size());
        assertEquals(1, metrics.attempts.get(0).connections.size());
        assertTrue(metrics.toString(), metrics.toString().contains("statusCode=200"));

        // a 301 followed within the call still ends it
        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "/pong"));
        server.enqueue(reply(VERSION, "pong", true));
        assertEquals(0, fetch(url).kind);
        metrics = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull(metrics);
        assertTrue(metrics.finished);
        assertEquals(200, metrics.statusCode);
    }

    @Test
    public void errorStatusReleasesTheConnection() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        assertEquals(-2, fetch().kind);
        okhttp3.ConnectionPool pool = HttpFetcher.defaultClient.connectionPool();
        // nothing stays in use (idle is read first: the pool may drop an idle connection between the reads)
        int idle = pool.idleConnectionCount();
        assertTrue(pool.connectionCount() <= idle);

        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        LinkedBlockingQueue<Object> outcome = new LinkedBlockingQueue<>();
        new HttpFetcher(context, new PingRequest(context, server.url("/ping").toString()), new PongParser(context))
                .enqueue(new ResultCallback() {
            public void onSuccess(FetchResult result) { outcome.add(result); }
            public void onFailure(Exception e) { outcome.add(e); }
        });
        assertTrue(outcome.poll(10, TimeUnit.SECONDS) instanceof ErrorStatusException);
        idle = pool.idleConnectionCount();
        assertTrue(pool.connectionCount() <= idle);
    }
}
