/*
 * The put methods fill maps and lists that are all concurrent or synchronized, so a test may
 * change the stored config while requests are in flight. The MockWebServer dispatcher thread hands
 * each request to answer, which checks the CRC, inflates the body, logs it in received and routes
 * by exact path to one reply builder. Each builder compares the stored state with what the
 * request's FlatBuffers root lists and reads slots through View. The builder's bytes are then
 * wrapped by frame, using the version byte the request carried. A CRC mismatch gives 400 and any
 * exception while answering gives 500, so bad framing reaches a test as a status code rather than
 * a thrown error. Each server is bound to its own free port and is shut down by close, so a test
 * can use it in try-with-resources.
 */
package configserver;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stands in for the remote config server, on 127.0.0.1 only. It decodes the framed FlatBuffers
 * requests the app sends (header int, version byte, length, CRC32, body raw-deflated and XORed
 * with 101) and answers framed replies of the same shape (a two-byte header first), computed from
 * the config a test stores here and from what each request says the device already holds:
 * FU /v6/f/u (config files the device lacks), AU /v6/c/u (values of the requested modules whose
 * version code differs, and the experiments), BFU /p/d/f/u/v2 (background files and the module
 * switches), /files/NAME (file bodies). The auth check /v6/a/c always answers "not activated".
 */
public final class ConfigServer implements AutoCloseable {
    private static final byte KEY = 101;
    /** The salt the app's FU handler signs inline properties with. */
    private static final String SIGN_SALT = "PiKI5^9@4z";

    /** One stored config file. */
    public static final class ConfigFile {
        final String name;
        final Map<String, String> properties;
        final byte[] content;
        final String md5;
        final boolean background;
        boolean signed = true;

        ConfigFile(String name, Map<String, String> properties, byte[] content, String md5, boolean background) {
            this.name = name;
            this.properties = properties;
            this.content = content;
            this.md5 = md5;
            this.background = background;
        }
    }

    /** One request as decoded: its path and FlatBuffers root. */
    public static final class Received {
        public final String path;
        public final ByteBuffer root;

        Received(String path, ByteBuffer root) {
            this.path = path;
            this.root = root;
        }

        /** The string in a root slot, or null. */
        public String string(int slot) {
            View view = View.root(root);
            return view.str(slot);
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Integer> moduleVersions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> moduleValues = new ConcurrentHashMap<>();
    private final List<String[]> experiments = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<String>> experimentKeys = new ConcurrentHashMap<>();
    private final Map<String, ConfigFile> files = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String switchModules;
    private final Map<String, Integer> switches = new ConcurrentHashMap<>();
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    public ConfigServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return answer(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    /** Module values at a version code; the AU reply carries them to devices on another code. */
    public void putModule(String module, int versionCode, Map<String, String> values) {
        moduleVersions.put(module, versionCode);
        moduleValues.put(module, new LinkedHashMap<>(values));
    }

    /** An experiment (flow, layer, variant) over some value keys, running until expireAt. */
    public void putExperiment(String flowId, String layerId, String variantId, long expireAt, List<String> keys) {
        experiments.add(new String[]{flowId, layerId, variantId, String.valueOf(expireAt)});
        experimentKeys.put(flowId + "_" + layerId + "_" + variantId, keys);
    }

    /** An FU file whose properties come inline, signed as the app checks them (or not, when signed is false). */
    public void putInlineFile(String name, Map<String, String> properties, boolean signed) {
        ConfigFile file = new ConfigFile(name, new TreeMap<>(properties), null, null, false);
        file.signed = signed;
        files.put(name, file);
    }

    public void clearExperiments() {
        experiments.clear();
    }

    /** A downloadable file (FU or, when background, BFU); md5 null sends none. */
    public void putDownloadFile(String name, byte[] content, String md5, boolean background) {
        files.put(name, new ConfigFile(name, null, content, md5, background));
    }

    /** The BFU module switch group: module ids and field counts. */
    public void putSwitches(String modules, Map<String, Integer> fields) {
        switchModules = modules;
        switches.clear();
        switches.putAll(fields);
    }

    public List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.path.equals(path)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    public static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private MockResponse answer(RecordedRequest request) throws IOException {
        String path = request.getPath();
        if (path.startsWith("/files/")) {
            ConfigFile file = files.get(path.substring("/files/".length()));
            return file == null || file.content == null ? new MockResponse().setResponseCode(404)
                    : new MockResponse().setBody(new Buffer().write(file.content));
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.getBody().readByteArray()));
        in.readInt();
        byte version = in.readByte();
        byte[] body = new byte[in.readInt()];
        int crc = in.readInt();
        in.readFully(body);
        CRC32 check = new CRC32();
        check.update(body);
        if ((int) check.getValue() != crc) {
            return new MockResponse().setResponseCode(400);
        }
        ByteBuffer root = ByteBuffer.wrap(inflate(body)).order(ByteOrder.LITTLE_ENDIAN);
        received.add(new Received(path, root));
        byte[] reply;
        switch (path) {
            case "/v6/f/u":
                reply = foreground(View.root(root));
                break;
            case "/v6/c/u":
                reply = usage(View.root(root));
                break;
            case "/p/d/f/u/v2":
                reply = background(View.root(root));
                break;
            case "/v6/a/c":
                reply = authCheck();
                break;
            default:
                return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setBody(new Buffer().write(frame(version, reply)));
    }

    /** FU: each stored non-background file the device does not hold with the same md5. */
    private byte[] foreground(View request) {
        Map<String, String> held = heldFiles(request, 16);
        FlatBufferBuilder b = new FlatBufferBuilder();
        List<Integer> entries = new ArrayList<>();
        synchronized (files) {
            for (ConfigFile file : files.values()) {
                if (file.background) {
                    continue;
                }
                String md5 = file.properties != null ? md5Hex(propertiesText(file.properties).getBytes(StandardCharsets.UTF_8)) : file.md5;
                if (md5 != null && md5.equals(held.get(file.name))) {
                    continue;
                }
                int itemsVector = 0;
                int signature = 0;
                if (file.properties != null) {
                    int[] items = new int[file.properties.size()];
                    int i = 0;
                    for (Map.Entry<String, String> e : file.properties.entrySet()) {
                        items[i++] = pair(b, e.getKey(), e.getValue());
                    }
                    itemsVector = b.createVectorOfTables(items);
                    signature = b.createString(file.signed ? sign(file.properties) : "unsigned");
                }
                int name = b.createString(file.name);
                int url = file.content != null ? b.createString(url("/files/" + file.name)) : 0;
                int md5Offset = md5 != null ? b.createString(md5) : 0;
                b.startTable(9);
                b.addOffset(8, itemsVector, 0);
                b.addLong(6, System.currentTimeMillis(), 0L);
                b.addInt(4, file.properties == null ? 1 : 0, 0);
                b.addOffset(3, signature, 0);
                b.addOffset(2, md5Offset, 0);
                b.addOffset(1, url, 0);
                b.addOffset(0, name, 0);
                b.addByte(7, (byte) (file.properties != null ? 1 : 0), 0);
                entries.add(b.endTable());
            }
        }
        int variants = b.createVectorOfTables(toArray(entries));
        int items = b.createVectorOfTables(new int[0]);
        int message = b.createString("ok");
        b.startTable(7);
        b.addLong(6, System.currentTimeMillis(), 0L);
        b.addInt(5, entries.size(), 0);
        b.addOffset(4, variants, 0);
        b.addOffset(3, items, 0);
        b.addOffset(0, message, 0);
        b.addShort(2, (short) 10, 0);
        b.addShort(1, (short) 0, 0);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    /** AU: the requested modules whose version code differs, with every value, and the experiments. */
    private byte[] usage(View request) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        List<Integer> modules = new ArrayList<>();
        int count = request.len(13);
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < count; i++) {
            View module = request.table(13, i);
            String name = module.str(0);
            Integer version = moduleVersions.get(name);
            if (version == null || version == module.integer(2)) {
                continue;
            }
            token.append(name).append(version);
            Map<String, String> values = moduleValues.get(name);
            int[] records = new int[values.size()];
            int j = 0;
            for (Map.Entry<String, String> e : values.entrySet()) {
                int key = b.createString(e.getKey());
                int value = b.createString(e.getValue());
                b.startTable(3);
                b.addOffset(1, value, 0);
                b.addOffset(0, key, 0);
                b.addByte(2, (byte) 0, 0);
                records[j++] = b.endTable();
            }
            int recordVector = b.createVectorOfTables(records);
            int title = b.createString(name);
            b.startTable(6);
            b.addLong(5, System.currentTimeMillis(), 0L);
            b.addOffset(4, recordVector, 0);
            b.addInt(2, version, 0);
            b.addOffset(0, title, 0);
            modules.add(b.endTable());
        }
        List<Integer> exps = new ArrayList<>();
        synchronized (experiments) {
            for (String[] e : experiments) {
                List<String> keys = experimentKeys.get(e[0] + "_" + e[1] + "_" + e[2]);
                int[] names = new int[keys.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = b.createString(keys.get(i));
                }
                int nameVector = b.createVectorOfTables(names);
                int fid = b.createString(e[0]);
                int lid = b.createString(e[1]);
                int vid = b.createString(e[2]);
                b.startTable(6);
                b.addLong(4, Long.parseLong(e[3]), 0L);
                b.addOffset(3, nameVector, 0);
                b.addOffset(2, vid, 0);
                b.addOffset(1, lid, 0);
                b.addOffset(0, fid, 0);
                exps.add(b.endTable());
            }
        }
        int moduleVector = b.createVectorOfTables(toArray(modules));
        int expVector = b.createVectorOfTables(toArray(exps));
        int description = b.createString("t" + Integer.toHexString(token.toString().hashCode()));
        int message = b.createString("ok");
        b.startTable(8);
        b.addLong(6, System.currentTimeMillis(), 0L);
        b.addOffset(7, description, 0);
        b.addInt(5, modules.size(), 0);
        b.addOffset(4, expVector, 0);
        b.addOffset(3, moduleVector, 0);
        b.addOffset(0, message, 0);
        b.addShort(2, (short) 10, 0);
        b.addShort(1, (short) 0, 0);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    /** BFU: background files the device lacks, and the switch group when its module ids differ. */
    private byte[] background(View request) {
        Map<String, String> held = heldFiles(request, 5);
        FlatBufferBuilder b = new FlatBufferBuilder();
        List<Integer> keys = new ArrayList<>();
        synchronized (files) {
            for (ConfigFile file : files.values()) {
                if (!file.background || (file.md5 != null && file.md5.equals(held.get(file.name)))) {
                    continue;
                }
                int name = b.createString(file.name);
                int url = b.createString(url("/files/" + file.name));
                int md5 = file.md5 != null ? b.createString(file.md5) : 0;
                b.startTable(6);
                b.addLong(5, System.currentTimeMillis(), 0L);
                b.addInt(3, 1, 0);
                b.addOffset(2, md5, 0);
                b.addOffset(1, url, 0);
                b.addOffset(0, name, 0);
                keys.add(b.endTable());
            }
        }
        List<Integer> groups = new ArrayList<>();
        String modules = switchModules;
        if (modules != null) {
            int[] fields = new int[switches.size()];
            int i = 0;
            for (Map.Entry<String, Integer> e : switches.entrySet()) {
                int text = b.createString(e.getKey());
                b.startTable(2);
                b.addInt(1, e.getValue(), 0);
                b.addOffset(0, text, 0);
                fields[i++] = b.endTable();
            }
            int fieldVector = b.createVectorOfTables(fields);
            int name = b.createString("module_m_b_a");
            int ids = b.createString(modules);
            b.startTable(5);
            b.addLong(4, System.currentTimeMillis(), 0L);
            b.addOffset(3, fieldVector, 0);
            b.addOffset(1, ids, 0);
            b.addOffset(0, name, 0);
            groups.add(b.endTable());
        }
        int keyVector = b.createVectorOfTables(toArray(keys));
        int groupVector = b.createVectorOfTables(toArray(groups));
        int message = b.createString("ok");
        b.startTable(7);
        b.addLong(6, System.currentTimeMillis(), 0L);
        b.addInt(5, keys.size(), 0);
        b.addOffset(4, groupVector, 0);
        b.addOffset(3, keyVector, 0);
        b.addOffset(0, message, 0);
        b.addShort(2, (short) 10, 0);
        b.addShort(1, (short) 0, 0);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    /** The auth check: always item "af" = "0", not activated. */
    private byte[] authCheck() {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int item = pair(b, "af", "0");
        int items = b.createVectorOfTables(new int[]{item});
        int message = b.createString("ok");
        b.startTable(4);
        b.addOffset(2, items, 0);
        b.addOffset(0, message, 0);
        b.addShort(1, (short) 0, 0);
        b.finish(b.endTable());
        return b.sizedByteArray();
    }

    private static int pair(FlatBufferBuilder b, String key, String value) {
        int k = b.createString(key);
        int v = b.createString(value);
        b.startTable(2);
        b.addOffset(1, v, 0);
        b.addOffset(0, k, 0);
        return b.endTable();
    }

    private static Map<String, String> heldFiles(View request, int slot) {
        Map<String, String> held = new HashMap<>();
        for (int i = 0; i < request.len(slot); i++) {
            View file = request.table(slot, i);
            held.put(file.str(0), file.str(1));
        }
        return held;
    }

    private static String propertiesText(Map<String, String> properties) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    private static String sign(Map<String, String> sorted) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append(SIGN_SALT);
        return md5Hex(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private static byte[] inflate(byte[] body) throws IOException {
        byte[] data = body.clone();
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY;
        }
        Inflater inflater = new Inflater(true);
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data), inflater)) {
            return in.readAllBytes();
        } finally {
            inflater.end();
        }
    }

    private static byte[] frame(byte version, byte[] reply) throws IOException {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, deflater)) {
            out.write(reply);
        } finally {
            deflater.end();
        }
        byte[] body = deflated.toByteArray();
        for (int i = 0; i < body.length; i++) {
            body[i] ^= KEY;
        }
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(version);
        out.writeInt(body.length);
        out.writeInt((int) crc.getValue());
        out.write(body);
        return bytes.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** A FlatBuffers table of a request, read by slot number. */
    static final class View extends Table {
        static View root(ByteBuffer bb) {
            View view = new View();
            view.__reset(bb.getInt(0), bb);
            return view;
        }

        String str(int slot) {
            int o = __offset(4 + 2 * slot);
            return o != 0 ? __string(o + bb_pos) : null;
        }

        int integer(int slot) {
            int o = __offset(4 + 2 * slot);
            return o != 0 ? bb.getInt(o + bb_pos) : 0;
        }

        int len(int slot) {
            int o = __offset(4 + 2 * slot);
            return o != 0 ? __vector_len(o) : 0;
        }

        View table(int slot, int i) {
            View view = new View();
            view.__reset(__indirect(__vector(__offset(4 + 2 * slot)) + i * 4), bb);
            return view;
        }
    }
}
