package collect;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the analytics collection server (the "alexAnalytics" upload endpoint), on
 * 127.0.0.1 only. It decodes the upload the app builds (gzip; header with payload CRC;
 * envelope with the RSA-wrapped AES key; device, payload and chunk tail; XOR-masked event batches
 * and the AES-encrypted extras) with the private key a test generates, and answers the framed
 * ResponseMessage (version 9, length, CRC32, body raw-deflated and XOR 127) whose status says
 * what it decoded:
 * 0 accepted, 1 bad frame, 2 CRC mismatch, 3 key not unwrapped, 4 chunk not decoded.
 */
public final class CollectionServer implements AutoCloseable {

    /** What one upload carried, as decoded. */
    public static final class Upload {
        public int status;
        public String sourceName;
        public int format;
        public final List<String> eventIds = new ArrayList<>();
        public final List<String> methods = new ArrayList<>();
        /** Each event's parameters (Base64, raw-deflated JSON in the upload), decoded. */
        public final List<String> params = new ArrayList<>();
        public String extras;
        public String body;
    }

    private final PrivateKey privateKey;
    private final MockWebServer server = new MockWebServer();
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());

    public CollectionServer(PrivateKey privateKey) throws IOException {
        this.privateKey = privateKey;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Upload upload = decode(request.getBody().readByteArray());
                uploads.add(upload);
                return new MockResponse().setBody(new Buffer().write(frame(upload.status)));
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url() {
        return server.url("/alexAnalytics").toString();
    }

    /** Event ids of every accepted upload, in arrival order. */
    public List<String> acceptedEventIds() {
        List<String> ids = new ArrayList<>();
        synchronized (uploads) {
            for (Upload upload : uploads) {
                if (upload.status == 0) {
                    ids.addAll(upload.eventIds);
                }
            }
        }
        return ids;
    }

    /** The decoded parameters of every accepted event with this id. */
    public List<String> acceptedParams(String eventId) {
        List<String> params = new ArrayList<>();
        synchronized (uploads) {
            for (Upload upload : uploads) {
                for (int i = 0; upload.status == 0 && i < upload.eventIds.size(); i++) {
                    if (eventId.equals(upload.eventIds.get(i))) {
                        params.add(upload.params.get(i));
                    }
                }
            }
        }
        return params;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    Upload decode(byte[] raw) {
        Upload upload = new Upload();
        byte[] data;
        byte[] payload;
        try {
            data = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes();
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            if (in.readByte() != 9) {
                upload.status = 1;
                return upload;
            }
            in.readByte();
            int payloadLength = in.readInt();
            int payloadCrc = in.readInt();
            in.readInt();
            in.readInt();
            upload.format = in.readByte();
            byte[] name = new byte[data.length - 23 - payloadLength];
            in.readFully(name);
            upload.sourceName = new String(name, StandardCharsets.ISO_8859_1);
            in.readInt();
            payload = new byte[payloadLength];
            in.readFully(payload);
            CRC32 crc = new CRC32();
            crc.update(payload);
            if ((int) crc.getValue() != payloadCrc) {
                upload.status = 2;
                return upload;
            }
        } catch (Exception e) {
            upload.status = 1;
            return upload;
        }
        ByteBuffer in = ByteBuffer.wrap(payload);
        ByteBuffer envelope = slice(in);
        slice(in);
        ByteBuffer info = slice(in);
        ByteBuffer tail = in.slice();

        T env = T.root(envelope);
        T header = env.table(1);
        byte[] aesKey;
        byte[] iv;
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            aesKey = rsa.doFinal(Base64.getDecoder().decode(header.string(3)));
            iv = Base64.getDecoder().decode(header.string(5));
        } catch (Exception e) {
            upload.status = 3;
            return upload;
        }
        try {
            int items = env.vectorLength(2);
            for (int i = 0; i < items; i++) {
                T item = env.vectorTable(2, i);
                int offset = item.integer(2);
                int length = item.integer(3);
                byte[] chunk = new byte[length];
                tail.position(offset);
                tail.get(chunk);
                if (item.bool(4)) {
                    chunk = aes(aesKey, iv, chunk);
                } else {
                    for (int j = 0; j < chunk.length; j++) {
                        chunk[j] ^= 127;
                    }
                }
                T root = T.root(ByteBuffer.wrap(chunk));
                if ("extras".equals(item.string(1))) {
                    upload.extras = root.string(1);
                } else {
                    int events = root.vectorLength(1);
                    for (int e = 0; e < events; e++) {
                        T event = root.vectorTable(1, e);
                        upload.eventIds.add(event.string(1));
                        upload.methods.add(event.string(10));
                        upload.params.add(params(event.string(2)));
                    }
                }
            }
            if (info.remaining() > 0) {
                byte[] body = Base64.getDecoder().decode(T.root(info).string(4));
                upload.body = new String(aes(aesKey, iv, body), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            upload.status = 4;
            return upload;
        }
        upload.status = 0;
        return upload;
    }

    /** Event parameters: Base64 of raw-deflated JSON; a value in another form is kept as sent. */
    private static String params(String value) {
        try {
            byte[] data = Base64.getDecoder().decode(value);
            return new String(new InflaterInputStream(new java.io.ByteArrayInputStream(data), new Inflater(true))
                    .readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return value;
        }
    }

    private static ByteBuffer slice(ByteBuffer in) {
        int length = in.getInt();
        ByteBuffer part = in.slice();
        part.limit(length);
        in.position(in.position() + length);
        return part;
    }

    private static byte[] aes(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /** The reply frame: version 9, body length, CRC32 of the body, raw-deflated ResponseMessage XOR 127. */
    static byte[] frame(int status) {
        try {
            FlatBufferBuilder builder = new FlatBufferBuilder();
            builder.startTable(1);
            builder.addInt(0, status, -1);
            builder.finish(builder.endTable());
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            Deflater deflater = new Deflater(9, true);
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, deflater)) {
                out.write(builder.sizedByteArray());
            }
            deflater.end();
            byte[] body = deflated.toByteArray();
            for (int i = 0; i < body.length; i++) {
                body[i] ^= 127;
            }
            CRC32 crc = new CRC32();
            crc.update(body);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(frame);
            out.writeByte(9);
            out.writeInt(body.length);
            out.writeInt((int) crc.getValue());
            out.write(body);
            return frame.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A table reader; fields are numbered from 1 in the order the app writes them. */
    static final class T extends Table {
        static T root(ByteBuffer bb) {
            bb = bb.slice().order(ByteOrder.LITTLE_ENDIAN);
            T t = new T();
            t.__reset(bb.getInt(0), bb);
            return t;
        }

        private int field(int n) {
            return __offset(4 + (n - 1) * 2);
        }

        String string(int n) {
            int o = field(n);
            return o != 0 ? __string(o + bb_pos) : null;
        }

        int integer(int n) {
            int o = field(n);
            return o != 0 ? bb.getInt(o + bb_pos) : 0;
        }

        boolean bool(int n) {
            int o = field(n);
            return o != 0 && bb.get(o + bb_pos) != 0;
        }

        T table(int n) {
            T t = new T();
            t.__reset(__indirect(field(n) + bb_pos), bb);
            return t;
        }

        int vectorLength(int n) {
            int o = field(n);
            return o != 0 ? __vector_len(o) : 0;
        }

        T vectorTable(int n, int i) {
            T t = new T();
            t.__reset(__indirect(__vector(field(n)) + i * 4), bb);
            return t;
        }
    }
}
