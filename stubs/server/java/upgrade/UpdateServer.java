package upgrade;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the update server on 127.0.0.1:
 * - GET /offer?pkg=&vc= answers the release published for the package when it is newer than vc
 *   (204 otherwise), with the APK's address, size and MD5 computed from the published file;
 * - POST /keywords answers the keyword sync ({pkg, vc, token, crc32}) with a token derived from the
 *   request, the keywords set here and their CRC32 (failKeywords makes the next replies 500);
 * - GET /files/<name> serves published files (APKs, images), with "Range: bytes=a-b" as 206.
 * Every request's path is kept. The app's shipped offer_url (assets/a_global.prop) names port 18081,
 * where main serves.
 */
public class UpdateServer {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, JSONObject> releases = new ConcurrentHashMap<>();
    public final Map<String, String> keywords = Collections.synchronizedMap(new TreeMap<String, String>());
    public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    public final List<JSONObject> keywordRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final AtomicInteger keywordFailures = new AtomicInteger();
    public final Map<String, Integer> fileFailures = new ConcurrentHashMap<>();

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public UpdateServer() throws IOException {
        this(0);
    }

    public UpdateServer(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return serve(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    public void putFile(String name, byte[] body) {
        files.put("/files/" + name, body);
    }

    /** The next count requests for the file are answered with code. */
    public void failFile(String name, int code) {
        fileFailures.put("/files/" + name, code);
    }

    /**
     * Publishes a release: the offer fields given (title, action, flags, style, url...) plus
     * packageName, versionCode and, when apk is given, the file's address, size and MD5.
     */
    public void publish(String packageName, int versionCode, byte[] apk, JSONObject fields) throws Exception {
        JSONObject offer = new JSONObject(fields.toString());
        offer.put("packageName", packageName);
        offer.put("versionCode", versionCode);
        if (apk != null) {
            String name = packageName + "-" + versionCode + ".apk";
            putFile(name, apk);
            offer.put("mediaUrl", url("/files/" + name));
            offer.put("size", apk.length);
            offer.put("md5", md5(apk));
        }
        releases.put(packageName, offer);
    }

    public void failKeywords(int count) {
        keywordFailures.set(count);
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static int crc32(Map<String, String> map) {
        CRC32 crc = new CRC32();
        for (Map.Entry<String, String> entry : new TreeMap<>(map).entrySet()) {
            crc.update((entry.getKey() + "=" + entry.getValue() + ";").getBytes());
        }
        return (int) crc.getValue();
    }

    MockResponse serve(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        paths.add(path);
        if (path.equals("/offer")) {
            String pkg = request.getRequestUrl().queryParameter("pkg");
            String vc = request.getRequestUrl().queryParameter("vc");
            JSONObject offer = pkg == null ? null : releases.get(pkg);
            if (offer == null || offer.getInt("versionCode") <= Integer.parseInt(vc == null ? "0" : vc)) {
                return new MockResponse().setResponseCode(204);
            }
            JSONObject reply = new JSONObject(offer.toString());
            reply.put("timestamp", System.currentTimeMillis());
            return json(reply);
        }
        if (path.equals("/keywords") && "POST".equals(request.getMethod())) {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            keywordRequests.add(body);
            if (keywordFailures.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
                return new MockResponse().setResponseCode(500);
            }
            Map<String, String> current;
            synchronized (keywords) {
                current = new TreeMap<>(keywords);
            }
            JSONObject reply = new JSONObject();
            reply.put("token", Integer.toHexString((body.optString("pkg") + body.optString("token") + keywordRequests.size()).hashCode()));
            reply.put("crc32", crc32(current));
            reply.put("text", current.size() + " keywords");
            reply.put("keywords", new JSONObject(current));
            return json(reply);
        }
        byte[] body = files.get(path);
        if (body == null) {
            return new MockResponse().setResponseCode(404);
        }
        Integer failure = fileFailures.remove(path);
        if (failure != null) {
            return new MockResponse().setResponseCode(failure);
        }
        String range = request.getHeader("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (matcher == null || !matcher.matches()) {
            return new MockResponse().setResponseCode(200).setBody(new Buffer().write(body));
        }
        long start = Long.parseLong(matcher.group(1));
        long end = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(matcher.group(2)), body.length - 1);
        if (start > end) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + body.length);
        }
        return new MockResponse().setResponseCode(206)
                .setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                .setBody(new Buffer().write(body, (int) start, (int) (end - start + 1)));
    }

    static MockResponse json(JSONObject body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** A run: serves on the port the app's offer_url names (18081) until stopped. */
    public static void main(String[] args) throws Exception {
        UpdateServer updateServer = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("update server stand-in on " + updateServer.url("/offer"));
        Thread.currentThread().join();
    }
}
