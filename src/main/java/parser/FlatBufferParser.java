/*
 * Turns an OkHttp response into a FetchResult by reading a framed binary body, checking it, and
 * handing the unpacked bytes to a subclass's parseBody. After an optional subclass header, the
 * frame is a version byte, a four-byte length, a four-byte CRC32 and that many payload bytes. A
 * version or checksum mismatch leaves the default failure result. The payload is read through
 * XorInflaterStream with the request's key before being wrapped in a ByteBuffer. setRequest must
 * supply a BodyRequest before parsing.
 */
package parser;

import android.content.Context;

import app.core.SdkFacade;
import app.net2.FetchResult;
import app.upload.BodyRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import metrics.DownloadSpeedRecorder;

import okhttp3.Response;

import okio.BufferedSource;

import util.IoUtils;

import xorstreams.XorInflaterStream;

public abstract class FlatBufferParser extends AbstractParser {

    /**
     * Built from the request path in onPathChanged; null until setRequest runs.
     */
    public String logTag;

    public Context context;

    public FlatBufferParser(Context context) {
        this.context = context;
    }

    @Override
    public final FetchResult parseRequest(Response response) {
        if (response.isSuccessful()) {
            return parseBuffer(response);
        } else {
            return new FetchResult(-2, response.code());
        }
    }

    @Override
    public void onPathChanged(String path) {
        logTag = "Zeus.FlatBufferParser." + path;
    }

    /**
     * Hook for subclasses to consume any bytes before the version byte; the default reads nothing.
     */
    public void readHeader(BufferedSource source) throws IOException {

    }

    public abstract Object parseBody(ByteBuffer buffer) throws IOException;

    public final FetchResult parseBuffer(Response response) {

        // This stays the result unless every step succeeds; exceptions are swallowed, so a read
        // error also yields -3 with the HTTP code.
        FetchResult fetchResult = new FetchResult(-3, response.code());

        BufferedSource source = response.body().source();
        try {

            readHeader(source);

            byte version = source.readByte();
            BodyRequest request = (BodyRequest) getRequest();
            if (version == request.getVersion()) {
                int length = source.readInt();
                long crc32 = source.readInt();
                byte[] bytes = readBytes(source, length);

                // The elapsed time is floored at 1 ms to avoid dividing by zero, and the 9 counts
                // the version, length and checksum bytes. For example, 991 bytes in 500 ms gives
                // (991 + 9) / 500 = 2 bytes per ms.
                long duration = Math.max(System.currentTimeMillis() - response.receivedResponseAtMillis(), 1L);
                float speedF = (float) (bytes.length + 9) * 1.0f / (float) duration;
                int speedI = (int) speedF;
                DownloadSpeedRecorder.reportSpeed(request.getContext(), request.buildUrl().toString(), speedI);
                CRC32 crc32Obj = new CRC32();
                crc32Obj.update(bytes);
                // Both sides compare as sign-extended values, so checksums above 0x7FFFFFFF still
                // match the value read with readInt.
                int check = (int) crc32Obj.getValue();
                if (check == crc32) {
                    fetchResult = parseBytes(bytes);
                    fetchResult.statusCode = response.code();
                }
            }
        } catch (Exception e) {
        } finally {
            // the source is only closed once 20 seconds have passed since the last start
            try {
                if (System.currentTimeMillis() - SdkFacade.getLastStartTime() > 20000L && source != null)
                    source.close();
            } catch (IOException e) {

            }
        }
        return fetchResult;
    }

    /**
     * Reads exactly length bytes in chunks of at most 8192, so memory grows with the data actually
     * read, not with the declared length. For 20000 bytes that is 8192, 8192, then a new 3616-byte
     * chunk.
     */
    private static byte[] readBytes(BufferedSource source, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid body length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (n != chunk.length) {
                chunk = new byte[n];
            }
            source.readFully(chunk);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public final FetchResult parseBytes(final byte[] bytes) {

        final BodyRequest request = (BodyRequest) getRequest();
        XorInflaterStream stream = new XorInflaterStream(new ByteArrayInputStream(bytes), request.getXorKey());
        try {
            byte[] data = IoUtils.toByteArray(stream);
            ByteBuffer bb = ByteBuffer.wrap(data);
            Object object = parseBody(bb);
            // A null from parseBody falls through to a plain -3 result with no status code.
            if (object != null) {
                return new FetchResult(object);
            }
        } catch (Exception e) {
            return new FetchResult(-3, HttpURLConnection.HTTP_OK, e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {

            }
        }

        return new FetchResult(-3);
    }

    public final Context getContext() {
        return context;
    }
}
