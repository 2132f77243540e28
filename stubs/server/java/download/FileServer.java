/*
 * A test registers bodies with put and failure rules with fail, then points the client at url.
 * serve logs each request before checking anything else, so the failure rule counts the current
 * request and ranges(path) reports it too. A missing, malformed or disabled Range gets the whole
 * body with 200, and a start past the end gets 416.
 */
package download;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the HTTP file servers the download manager fetches from: serves the files put
 * into it by path on 127.0.0.1, answering "Range: bytes=a-b" / "bytes=a-" with 206 and
 * Content-Range unless ranges are switched off, and 404 for unknown paths. Every request's path
 * and Range header are kept.
 */
public class FileServer {
    public final MockWebServer server = new MockWebServer();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, String> types = new ConcurrentHashMap<>();
    public final Map<String, int[]> codes = new ConcurrentHashMap<>();
    public final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
    public volatile boolean honourRange = true;

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public FileServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return serve(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public void put(String path, byte[] body, String contentType) {
        files.put(path, body);
        types.put(path, contentType);
    }

    /** Serves the first okRequests requests for path, then answers with code and no body. */
    public void fail(String path, int code, int okRequests) {
        codes.put(path, new int[]{code, okRequests});
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    /** The Range headers (null for none) of the requests for path, in order. */
    public List<String> ranges(String path) {
        List<String> result = new ArrayList<>();
        synchronized (requests) {
            for (String[] request : requests) {
                if (request[0].equals(path)) {
                    result.add(request[1]);
                }
            }
        }
        return result;
    }

    public MockResponse serve(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String range = request.getHeader("Range");
        requests.add(new String[]{path, range});
        if (codes.containsKey(path) && ranges(path).size() > codes.get(path)[1]) {
            return new MockResponse().setResponseCode(codes.get(path)[0]);
        }
        byte[] body = files.get(path);
        if (body == null) {
            return new MockResponse().setResponseCode(404);
        }
        MockResponse response = new MockResponse().setHeader("Content-Type", types.get(path));
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        if (!honourRange || matcher == null || !matcher.matches()) {
            return response.setResponseCode(200).setBody(new Buffer().write(body));
        }
        long start = Long.parseLong(matcher.group(1));
        long end = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(matcher.group(2)), body.length - 1);
        if (start > end) {
            return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + body.length);
        }
        return response.setResponseCode(206)
                .setHeader("Accept-Ranges", "bytes")
                .setHeader("Content-Range", "bytes " + start + "-" + end + "/" + body.length)
                .setBody(new Buffer().write(body, (int) start, (int) (end - start + 1)));
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
