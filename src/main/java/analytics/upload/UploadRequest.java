/*
 * Assembles and streams the analytics upload for one EventSource. writeBody calls buildPayload,
 * which encodes every group and AES-encrypts those marked encrypted with a key made per request.
 * buildPayload writes an envelope of item descriptors, then device info, the optional encrypted
 * info and the raw chunks. writeBody prefixes a fixed header with CRCs and gzips everything into
 * the sink. buildDeviceInfo loads settings as a side effect and encryptInfo reads them, so
 * buildDeviceInfo must run first, and buildPayload keeps that order.
 */
package analytics.upload;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.SdkFacade;
import app.device.CryptoUtils;
import app.device.PackageInfoUtils;
import app.metrics2.AppInfo;
import app.net2.FlagSet;
import app.net2.HttpFetcher;
import app.upload.Chunk;
import app.upload.DeviceRequest;
import app.upload.RequestInfo;
import app.util.AppInstall;

import codec.BufferEncoder;
import codec.RequestInfoLoader;

import keys.KeyHolder;

import schema.DeviceEntry;
import schema.Envelope;
import schema.Group;
import schema.Header;
import schema.ItemEntry;
import schema.Payload;
import schema.Section;
import schema.SessionInfo;


import app.sdk.SdkInfoProvider;

import com.google.flatbuffers.FlatBufferBuilder;

import okio.BufferedSink;

/**
 * Builds the analytics upload body: a fixed header, then a length-prefixed envelope, device info
 * and encrypted info, then the raw group chunks, all gzipped.
 */
public class UploadRequest extends DeviceRequest {
    /**
     * Shared across requests and used only to fill AES IVs.
     */
    public static SecureRandom random = new SecureRandom();
    public SdkInfoProvider deviceInfo;
    /**
     * Holds the source's flags byte, which writeBody puts into the upload header.
     */
    public int format;
    public EventSource eventSource;
    /**
     * Set through setListener and may stay null, which writeBody checks.
     */
    public HttpFetcher fetcher;
    /**
     * Filled by buildDeviceInfo and null until then, so encryptInfo depends on that call order.
     */
    public RequestInfo settings;
    /**
     * Selects the name getName returns when the signature check fails: 1 uses the app name, any
     * other value the app key.
     */
    public int mode;

    public UploadRequest(Context context, SdkInfoProvider deviceInfo, EventSource eventSource) {
        this(context, deviceInfo, eventSource, 0);
    }

    public UploadRequest(Context context, SdkInfoProvider deviceInfo, EventSource eventSource, int mode) {
        super(context);
        // The 0 is overwritten by the source's flags below; a source with no events or extras
        // still yields 0.
        this.format = 0;
        this.eventSource = eventSource;
        this.deviceInfo = deviceInfo;
        this.format = eventSource.getFlags();
        this.mode = mode;
    }

    /**
     * A finished builder keeps its bytes at the tail of the backing array, starting at position,
     * and offset() is their length, so this copy is exactly the serialized buffer.
     */
    public static byte[] copyBytes(FlatBufferBuilder builder) {
        ByteBuffer buffer = builder.dataBuffer();
        byte[] bufferArray = buffer.array();
        int offset = buffer.position();
        int size = builder.offset();
        byte[] resultBytes = new byte[size];
        System.arraycopy(bufferArray, offset, resultBytes, 0, size);
        return resultBytes;
    }

    /**
     * Layout: an int length and the envelope bytes, an int length and the device info, an int
     * length and the encrypted info (0 when the source is not ready), then every chunk back to
     * back. Each item descriptor records its chunk's start within that chunk area and its length,
     * so a reader can slice the chunks after the three sections.
     */
    private byte[] buildPayload() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // One fresh AES key and IV per request. The key is sent RSA-encrypted and the IV in Base64
        // in the envelope header.
        byte[] rawAesKey = CryptoUtils.AesCipher.generateAesKey();
        // Any setup failure is swallowed. A null or uninitialized cipher then makes the encrypted
        // branch below fall back to an empty chunk.
        byte[] aesIv = null;
        Cipher aesCipher = null;
        try {
            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV length matches the cipher's block size, 16 bytes for AES.
            aesIv = new byte[aesCipher.getBlockSize()];
            random.nextBytes(aesIv);
            IvParameterSpec ivSpec = new IvParameterSpec(aesIv);
            aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawAesKey, "AES"), ivSpec);
        } catch (Exception e) {
        }

        FlatBufferBuilder fbBuilder = new FlatBufferBuilder();
        List groups = this.eventSource.getGroups();
        int groupCount = groups.size();
        // Descriptors and chunks share the group index, so descriptor i describes chunks[i].
        int[] envelopeOffsets = new int[groupCount];
        byte[][] chunks = new byte[groupCount][];

        // Holds the byte position of the next chunk within the chunk area. E.g. chunks of 10 and 6
        // bytes get offsets 0 and 10, and payloadOffset ends at 16.
        int payloadOffset = 0;
        int index = 0;
        Iterator iterator = groups.iterator();
        while (true) {
            boolean encrypted = false;
            byte[] rawData = null;
            if (!iterator.hasNext()) {
                break;
            }
            EncodablePayload payload = (EncodablePayload) iterator.next();
            String name = payload.getName();
            byte[] encoded = payload.encode();
            rawData = encoded;
            // A null encoding becomes an empty chunk, so descriptor lengths and offsets stay
            // consistent.
            if (encoded == null || encoded.length == 0) {
                rawData = encoded != null ? encoded : new byte[0];
            }

            encrypted = payload.isEncrypted();
            if (encrypted) {
                boolean cipherApplied = false;
                if (aesCipher != null) {
                    try {
                        // PKCS5 padding rounds each chunk up to the next multiple of 16, e.g. 20
                        // bytes become 32, and an empty chunk becomes 16. doFinal resets the
                        // cipher to its initial key and IV, so every encrypted chunk starts from
                        // the same IV.
                        rawData = aesCipher.doFinal(rawData);
                        cipherApplied = true;
                    } catch (Exception e) {
                    }
                }
                if (!cipherApplied) {
                    // Without a working cipher the chunk is sent empty and unencrypted
                    rawData = new byte[0];
                    encrypted = false;
                }
            }

            int nameOffset = BufferEncoder.encodeString(fbBuilder, name);
            int dataOffset = payloadOffset;
            envelopeOffsets[index] = ItemEntry.createItem(fbBuilder, nameOffset, dataOffset, rawData.length, encrypted);
            payloadOffset += rawData.length;
            chunks[index] = rawData;
            index++;
        }

        // The bundled key is the default, and a stored key found for the same key type replaces
        // it. The chosen key's type goes into the header so the receiver knows which key wrapped
        // the AES key.
        Chunk publicKey = KeyHolder.publicKey;

        Chunk storedKey = BufferEncoder.findChunk(getContext(), "alex_public_key", publicKey.type);

        if (storedKey != null) {
            publicKey = storedKey;
        }

        // Only the RSA-wrapped AES key is sent; the raw key is used solely by the local cipher.
        byte[] rsaKey = CryptoUtils.RsaCipher.encryptRsa(publicKey.data, rawAesKey);

        // NO_PADDING | NO_WRAP: the Base64 output has no padding and no line breaks.
        String encryptedKeyBase64 = Base64.encodeToString(rsaKey, Base64.NO_PADDING | Base64.NO_WRAP);
        String aesIvBase64 = Base64.encodeToString(aesIv, Base64.NO_PADDING | Base64.NO_WRAP);
        int headerOffset = Header.createHeader(fbBuilder, (byte) 1, (byte) 1,
                BufferEncoder.encodeString(fbBuilder, encryptedKeyBase64),
                publicKey.type,
                BufferEncoder.encodeString(fbBuilder, aesIvBase64));
        // Descriptors are in group order, matching the order the chunks are written at the end.
        int envelopeVectorOffset = Envelope.createVector(fbBuilder, envelopeOffsets);

        fbBuilder.finish(Envelope.createEnvelope(fbBuilder, headerOffset, envelopeVectorOffset));
        byte[] flatData = copyBytes(fbBuilder);
        try {
            // DataOutputStream writes each length prefix as 4 big-endian bytes, e.g. a 300-byte
            // envelope is preceded by 00 00 01 2C.
            dos.writeInt(flatData.length);
            dos.write(flatData);
            // Must run before encryptInfo, because it loads the settings encryptInfo reads.
            byte[] deviceInfoBytes = buildDeviceInfo();
            dos.writeInt(deviceInfoBytes.length);
            dos.write(deviceInfoBytes);

            // A zero length marks the encrypted info as absent, so the layout always has its three
            // length prefixes.
            if (this.eventSource.isReady()) {
                // Reuses the chunk cipher, so the info body shares the key and IV of the encrypted
                // chunks.
                byte[] encryptInfo = encryptInfo(aesCipher);
                dos.writeInt(encryptInfo.length);
                dos.write(encryptInfo);
            } else {
                dos.writeInt(0);
            }

            for (byte[] chunkData : chunks) {
                dos.write(chunkData);
            }

            return bos.toByteArray();
        } catch (IOException e) {
            // A write failure yields an empty payload rather than null, so writeBody still writes
            // a header with length 0 and CRC 0, the CRC of empty input.
            return new byte[0];
        }
    }

    @Override
    public String afterResponse() {
        return null;
    }

    @Override
    public String getVersionName() {
        return this.deviceInfo.getVersionName();
    }

    @Override
    public String getChannel(Context context) {
        return this.deviceInfo.getChannel();
    }

    @Override
    public String getProcessName(Context context) {
        return this.deviceInfo.getProcessName();
    }

    @Override
    public String getSdkTag() {
        return this.deviceInfo.getSdkTag();
    }

    @Override
    public String getSdkAppKey() {
        return this.deviceInfo.getSdkAppKey();
    }

    @Override
    public byte[] getSignature() {
        return AppInstall.getSignatureBytes(getContext());
    }

    @Override
    public List getPermissions(Context context) {
        return this.deviceInfo.getPermissionList();
    }

    @Override
    public String getSerial(Context context) {
        return "";
    }

    /**
     * Builds the encrypted info section: a payload table combining session info, a section on app
     * state, a group built from the settings and the Base64 text of the request body encrypted
     * with the given cipher. It requires settings loaded by buildDeviceInfo. A failure while
     * encrypting or finishing returns an empty array.
     */
    public final byte[] encryptInfo(Cipher cipher) {
        int permissionsOffset;
        FlatBufferBuilder fbBuilder = new FlatBufferBuilder();
        RequestInfo.DeviceInfo requestInfo = this.settings.request;
        // The timestamp is taken when the section is built; the trailing zeros are fixed values.
        int sessionInfoOffset = SessionInfo.createSessionInfo(fbBuilder,
                BufferEncoder.encodeString(fbBuilder, requestInfo.deviceId),
                requestInfo.rooted,
                requestInfo.platformType,
                requestInfo.abi,
                BufferEncoder.encodeString(fbBuilder, requestInfo.manufacturer),
                BufferEncoder.encodeString(fbBuilder, requestInfo.model),
                BufferEncoder.encodeString(fbBuilder, requestInfo.language),
                System.currentTimeMillis(),
                requestInfo.screenDensity,
                requestInfo.width,
                requestInfo.height,
                BufferEncoder.encodeString(fbBuilder, Build.VERSION.RELEASE),
                requestInfo.charging,
                requestInfo.locked,
                0L,
                0L,
                0);
        RequestInfo.Details deviceState = this.settings.state;
        // A null permission list is encoded as offset 0 instead of an empty vector.
        if (deviceState.permissions != null) {
            int permissionCount = deviceState.permissions.size();
            int[] offsets = new int[permissionCount];
            for (int index = 0; index < permissionCount; index++) {
                offsets[index] = BufferEncoder.encodeString(fbBuilder, (String) deviceState.permissions.get(index));
            }
            permissionsOffset = Section.createVector(fbBuilder, offsets);
        } else {
            permissionsOffset = 0;
        }
        int sectionOffset = Section.createSection(fbBuilder,
                BufferEncoder.encodeString(fbBuilder, "alexAnalytics"),
                BufferEncoder.encodeString(fbBuilder, deviceState.name),
                BufferEncoder.encodeString(fbBuilder, deviceState.version),
                deviceState.id,
                deviceState.orientation,
                deviceState.totalMemory,
                permissionsOffset,
                BufferEncoder.encodeString(fbBuilder, deviceState.locale),
                BufferEncoder.encodeString(fbBuilder, deviceState.sdkAppKey));
        RequestInfo.Settings config = this.settings.config;
        int groupOffset = Group.createGroup(fbBuilder, 0, config.enabled, config.verbose, 0, config.count);
        // The body from BufferEncoder.encodeBody is encrypted with the same cipher as the chunks,
        // so the receiver decrypts both with the one wrapped key and IV.
        byte[] body = BufferEncoder.encodeBody(this);
        try {
            int payloadOffset = Payload.createPayload(fbBuilder,
                    sessionInfoOffset,
                    sectionOffset,
                    groupOffset,
                    BufferEncoder.encodeString(fbBuilder, Base64.encodeToString(cipher.doFinal(body), Base64.NO_PADDING | Base64.NO_WRAP)));
            fbBuilder.finish(payloadOffset);
            return copyBytes(fbBuilder);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Loads settings as a side effect and builds the device flat buffer from them. Each call
     * reloads them, replacing what encryptInfo will read.
     */
    public final byte[] buildDeviceInfo() {
        this.settings = RequestInfoLoader.load(getContext(), this);
        FlatBufferBuilder fbBuilder = new FlatBufferBuilder();
        RequestInfo.Details requestDetails = this.settings.state;
        RequestInfo.DeviceInfo deviceInfo = this.settings.request;
        fbBuilder.finish(DeviceEntry.createDevice(fbBuilder,
                Build.VERSION.SDK_INT,
                BufferEncoder.encodeString(fbBuilder, getContext().getPackageName()),
                BufferEncoder.encodeString(fbBuilder, requestDetails.model),
                requestDetails.code,
                BufferEncoder.encodeString(fbBuilder, requestDetails.appName),
                BufferEncoder.encodeString(fbBuilder, deviceInfo.sessionId),
                BufferEncoder.encodeString(fbBuilder, requestDetails.appId),
                BufferEncoder.encodeString(fbBuilder, requestDetails.channel)));
        return copyBytes(fbBuilder);
    }

    /**
     * Uses the default device value when the signature check passes. Otherwise mode 1 gives the
     * app name and every other mode the app key, e.g. modes 0 and 2 both give the app key.
     */
    @Override
    public String getName() {
        String deviceId;
        if (AppInfo.checkSignature(SdkFacade.getContext())) {
            deviceId = AppInfo.getDefaultDevice();
        } else {
            int requestMode = this.mode;
            if (requestMode == 0) {
                deviceId = this.deviceInfo.getAppKey();
            } else if (requestMode != 1) {
                deviceId = this.deviceInfo.getAppKey();
            } else {
                deviceId = this.deviceInfo.getAppName();
            }
        }
        return deviceId;
    }

    @Override
    public void setListener(HttpFetcher fetchTask) {
        this.fetcher = fetchTask;
    }

    @Override
    public String getPath() {
        return "alexAnalytics";
    }

    @Override
    public void onStart(okhttp3.Request.Builder builder) {
        // Matches writeBody, which gzips the whole body.
        builder.header("Content-Encoding", "gzip");
    }

    @Override
    public FlagSet defaultPolicy() {
        return FlagSet.empty().addBit(13312);
    }

    /**
     * Writes the header and payload through a gzip stream (level 9), as the Content-Encoding
     * header says, into the sink. Any error is rethrown unchecked.
     */
    @Override
    public void writeBody(BufferedSink bufferedSink) {
        try {
            // nowrap true makes the deflater emit raw deflate data, as the gzip stream writes its
            // own gzip header and trailer.
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
            // the gzip stream deflates with this deflater in place of its own
            DeflaterOutputStream gzipStream = new GZIPOutputStream(bufferedSink.outputStream()) {
                { def.end(); def = deflater; }
            };
            DataOutputStream dos = new DataOutputStream(gzipStream);
            byte[] payload = buildPayload();
            if (payload != null) {
                getName();
                // Header: version, reserved byte, payload length and CRC, package CRC, version code
                CRC32 crc32 = new CRC32();
                crc32.update(payload);
                // The cast keeps the CRC's low 32 bits as a signed int, e.g. 0xFFFFFFFF is written
                // as -1 with the same four bytes.
                int payloadCrc = (int) crc32.getValue();
                dos.writeByte(9);
                dos.writeByte(0);
                dos.writeInt(payload.length);
                dos.writeInt(payloadCrc);
                crc32.reset();
                // getBytes uses the platform default charset, UTF-8 on Android.
                crc32.update(getContext().getPackageName().getBytes());
                dos.writeInt((int) crc32.getValue());
                dos.writeInt(PackageInfoUtils.getVersionCode(getContext()));
                // writeByte keeps only the low 8 bits of format; with EventBatch this is 0, 1 or
                // 2.
                dos.writeByte(this.format);
                String eventName = this.eventSource.getName();
                if (eventName == null) {
                    eventName = "";
                }
                // writeBytes writes one byte per char, its low 8 bits, with no length or
                // terminator; a null name becomes zero bytes.
                dos.writeBytes(eventName);
                dos.writeInt(this.eventSource.getPriority());
                dos.write(payload);
                dos.flush();
                // finish writes the remaining deflate data and the gzip trailer, and deflater.end
                // then releases the deflater's native memory.
                gzipStream.finish();
                deflater.end();
                // Pushes complete buffered segments to the underlying sink before the final flush.
                bufferedSink.buffer().emitCompleteSegments();
                if (this.fetcher != null) {
                    this.fetcher.getConnectionInfo();
                }
                bufferedSink.flush();
            }
        } catch (Throwable th) {
            // Checked exceptions such as IOException escape without writeBody declaring them.
            throw sneakyRethrow(th);
        }
    }

    @Override
    public byte[] buildBody() {
        // The body is produced by writeBody; this returns no bytes.
        return new byte[0];
    }

    @Override
    public byte getVersion() {
        // Same value as the first header byte that writeBody writes.
        return (byte) 9;
    }

    @Override
    public byte getXorKey() {
        // 127, the same key AbstractEncodablePayload uses to XOR unencrypted payloads.
        return Byte.MAX_VALUE;
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The return type
        // lets callers write throw.
        throw (T) thrown;
    }
}
