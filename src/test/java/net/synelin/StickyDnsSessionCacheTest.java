/*
 * Tests two network pieces under Robolectric. HttpFetcher.FallbackDns is checked to answer with
 * one address per host and to keep it through HostResolver. Because of that, a cleared hostCache
 * or a name the system can't resolve still gets a stored answer. The TLS test runs an HttpFetcher
 * against a local MockWebServer over HTTPS and checks that ClientRegistry registered the client's
 * socket factory. It also checks that the negotiated session is stored in SessionCache, both as
 * bytes and after the memory cache is emptied.
 */
package net.synelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.net2.FetchResult;
import app.net2.HttpFetcher;
import app.upload.BodyRequest;
import okhttp3.ConnectionSpec;
import okhttp3.TlsVersion;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import parser.FlatBufferParser;

/** FallbackDns keeps one address per host; ClientRegistry puts SessionCache under the TLS client. */
@RunWith(RobolectricTestRunner.class)
public class StickyDnsSessionCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void resolvedAddressIsKeptAndReused() throws Exception {
        HttpFetcher.FallbackDns dns = new HttpFetcher.FallbackDns();
        // The lookup keeps a single address even for localhost, which can resolve to several.
        List first = dns.lookup("localhost");
        assertEquals(1, first.size());
        // Clearing hostCache must not change the answer: the next lookup and
        // HostResolver.getAddresses both return the first list.
        HostResolver.hostCache.clear();
        assertEquals(first, dns.lookup("localhost"));
        assertEquals(first, HostResolver.getAddresses("localhost"));

        // a host the system cannot resolve answers from its stored addresses
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HostResolver.saveAddresses("sticky.invalid", new ArrayList(Collections.singletonList(loopback)));
        assertEquals(Collections.singletonList(loopback), dns.lookup("sticky.invalid"));
    }

    @Test
    public void tlsSessionsGoToSessionCache() throws Exception {
        // A self-signed certificate for localhost; the client trusts exactly this certificate, and
        // the request uses the name localhost so the name matches.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        MockWebServer server = new MockWebServer();
        // false means the server does not act as a tunnelling proxy.
        server.useHttps(serverCerts.sslSocketFactory(), false);
        // One 404 answer is enough, because the full handshake happens whatever the status.
        server.enqueue(new MockResponse().setResponseCode(404));
        // Port 0 lets the system pick a free port, which getPort() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // An empty body and a parser that returns null are enough, since the test only needs
            // the request to reach the server.
            BodyRequest request = new BodyRequest(context, "Hello") {
                @Override public byte[] buildBody() { return new byte[0]; }
            };
            request.setUrl("https://localhost:" + server.getPort() + "/hello");
            FlatBufferParser parser = new FlatBufferParser(context) {
                @Override public Object parseBody(java.nio.ByteBuffer buffer) { return null; }
            };
            HttpFetcher fetcher = new HttpFetcher(context, request, parser, false,
                    // TLS 1.3 sessions are single-use and never handed to a persistent cache
                    builder -> builder.sslSocketFactory(clientCerts.sslSocketFactory(), clientCerts.trustManager())
                            .connectionSpecs(Collections.singletonList(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                                    .tlsVersions(TlsVersion.TLS_1_2).build())));
            // A non-null entry shows that the fetcher's client socket factory was registered with
            // ClientRegistry when the fetcher was built.
            assertNotNull(ClientRegistry.installed.get(fetcher.client.sslSocketFactory()));
            FetchResult result = fetcher.executeSync();
            // -2 is the result kind the test expects for this 404 answer.
            assertEquals(-2, result.kind);

            byte[] stored = null;
            // The session is stored some time after the call returns, so the loop polls every 20
            // ms for up to 10 s.
            for (long end = System.currentTimeMillis() + 10000; stored == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                stored = SessionCache.getCachedBytes("localhost", server.getPort());
            }
            assertNotNull(stored);
            assertTrue(stored.length > 0);
            // With the memory cache emptied, lookup must still find the session, so it is not held
            // only in memory.
            SessionCache.memoryCache.evictAll();
            assertNotNull(SessionCache.lookup("localhost", server.getPort()));
        } finally {
            // The server shuts down even when an assertion fails, freeing its port and threads.
            server.shutdown();
        }
    }
}
