/*
 * Serializes the activation request as one FlatBuffers table of 47 slots. Callers must first build
 * every string, vector and KeyValue table on the same builder, using the create...Vector helpers
 * for the four vectors. They then pass the resulting offsets to create, because FlatBuffers
 * forbids starting another object while a table is open. create returns the table's offset, ready
 * for the builder's finish.
 */
package schema;

import com.google.flatbuffers.FlatBufferBuilder;

/**
 * Table ActivateBody, the "RegisterActivate" request body, one field per slot:
 *    0 locale: str
 *    1 identifier: str
 *    2 dateTime: long
 *    3 timeZone: short
 *    4 channelId: str
 *    5 sdkName: str
 *    6 packageName: str
 *    7 version: int
 *    8 brand: str
 *    9 installTime: long
 *   10 lastSeen: long
 *   11 carriers: vec
 *   12 deviceModel: str
 *   13 screen: vec
 *   14 installer: str
 *   15 api: int
 *   16 androidId: str
 *   17 osVersion: str
 *   18 elapsedRealtime: long
 *   19 signature: str
 *   20 systemApp: short
 *   21 dataDir: str
 *   22 token: str
 *   23 appId: str
 *   24 vpn: bool
 *   25 proxy: bool
 *   26 environment: bool
 *   27 limitAdTracking: bool
 *   28 flagSet: bool
 *   29 ready: bool
 *   30 networkType: byte
 *   31 buildBrand: str
 *   32 buildModel: str
 *   33 provider: str
 *   34 advertisingId: str
 *   35 deviceIds: vec
 *   36 referrer: str
 *   37 clickTime: long
 *   38 beginTime: long
 *   39 action: str
 *   40 thirdIds: vec
 *   41 schemaVersion: short
 *   42 encryptedKey: str
 *   43 iv: str
 *   44 envelopeFlags: short
 *   45 payload: str
 *   46 hasSimCard: bool
 * (vec: carriers [string], screen [short], deviceIds [string], thirdIds [KeyValue]).
 */
public final class ActivateBody {
    /**
     * Must exceed the highest slot used, 46, because startTable sizes the vtable from it; an add
     * into a slot at or past this count would fail.
     */
    public static final int FIELD_COUNT = 47;

    /**
     * An offset of 0 leaves that slot out, because each add skips a value equal to its default
     * unless the builder forces defaults. Scalars equal to 0 or false are likewise omitted, and
     * readers see the same default either way.
     */
    public static int create(FlatBufferBuilder builder,
            int localeOffset,
            int identifierOffset,
            long dateTime,
            short timeZone,
            int channelIdOffset,
            int sdkNameOffset,
            int packageNameOffset,
            int version,
            int brandOffset,
            long installTime,
            long lastSeen,
            int carriersOffset,
            int deviceModelOffset,
            int screenOffset,
            int installerOffset,
            int api,
            int androidIdOffset,
            int osVersionOffset,
            long elapsedRealtime,
            int signatureOffset,
            short systemApp,
            int dataDirOffset,
            int tokenOffset,
            int appIdOffset,
            boolean vpn,
            boolean proxy,
            boolean environment,
            boolean limitAdTracking,
            boolean flagSet,
            boolean ready,
            byte networkType,
            int buildBrandOffset,
            int buildModelOffset,
            int providerOffset,
            int advertisingIdOffset,
            int deviceIdsOffset,
            int referrerOffset,
            long clickTime,
            long beginTime,
            int actionOffset,
            int thirdIdsOffset,
            short schemaVersion,
            int encryptedKeyOffset,
            int ivOffset,
            short envelopeFlags,
            int payloadOffset,
            boolean hasSimCard) {
        // Fields are added largest first: longs, then 4-byte offsets and ints, then shorts, then
        // the one-byte bools and the byte. This keeps alignment padding small, while each slot
        // number, not the call order, fixes the field's vtable entry.
        builder.startTable(FIELD_COUNT);
        builder.addLong(2, dateTime, 0L);
        builder.addLong(9, installTime, 0L);
        builder.addLong(10, lastSeen, 0L);
        builder.addLong(18, elapsedRealtime, 0L);
        builder.addLong(37, clickTime, 0L);
        builder.addLong(38, beginTime, 0L);
        builder.addOffset(0, localeOffset, 0);
        builder.addOffset(1, identifierOffset, 0);
        builder.addOffset(4, channelIdOffset, 0);
        builder.addOffset(5, sdkNameOffset, 0);
        builder.addOffset(6, packageNameOffset, 0);
        builder.addInt(7, version, 0);
        builder.addOffset(8, brandOffset, 0);
        builder.addOffset(11, carriersOffset, 0);
        builder.addOffset(12, deviceModelOffset, 0);
        builder.addOffset(13, screenOffset, 0);
        builder.addOffset(14, installerOffset, 0);
        builder.addInt(15, api, 0);
        builder.addOffset(16, androidIdOffset, 0);
        builder.addOffset(17, osVersionOffset, 0);
        builder.addOffset(19, signatureOffset, 0);
        builder.addOffset(21, dataDirOffset, 0);
        builder.addOffset(22, tokenOffset, 0);
        builder.addOffset(23, appIdOffset, 0);
        builder.addOffset(31, buildBrandOffset, 0);
        builder.addOffset(32, buildModelOffset, 0);
        builder.addOffset(33, providerOffset, 0);
        builder.addOffset(34, advertisingIdOffset, 0);
        builder.addOffset(35, deviceIdsOffset, 0);
        builder.addOffset(36, referrerOffset, 0);
        builder.addOffset(39, actionOffset, 0);
        // Expects a vector of KeyValue table offsets, as made by createThirdIdsVector.
        builder.addOffset(40, thirdIdsOffset, 0);
        builder.addOffset(42, encryptedKeyOffset, 0);
        builder.addOffset(43, ivOffset, 0);
        builder.addOffset(45, payloadOffset, 0);
        builder.addShort(3, timeZone, 0);
        builder.addShort(20, systemApp, 0);
        builder.addShort(41, schemaVersion, 0);
        builder.addShort(44, envelopeFlags, 0);
        builder.addBoolean(24, vpn, false);
        builder.addBoolean(25, proxy, false);
        builder.addBoolean(26, environment, false);
        builder.addBoolean(27, limitAdTracking, false);
        builder.addBoolean(28, flagSet, false);
        builder.addBoolean(29, ready, false);
        builder.addByte(30, networkType, 0);
        builder.addBoolean(46, hasSimCard, false);
        return builder.endTable();
    }

    /**
     * The builder grows downward, so writing from the last index leaves data[0] first when read:
     * for {a, b, c} it adds c, b, a. Element size and alignment 4 fit offsets, and each addOffset
     * turns an absolute offset into one relative to its own slot. An empty array yields an empty
     * vector.
     */
    public static int createOffsetVector(FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addOffset(data[i]);
        }
        return builder.endVector();
    }

    /**
     * Carriers and deviceIds hold string offsets and thirdIds holds KeyValue table offsets. All
     * are 4-byte references, so the three helpers share one layout.
     */
    public static int createCarrierVector(FlatBufferBuilder builder, int[] data) {
        return createOffsetVector(builder, data);
    }

    public static int createDeviceIdsVector(FlatBufferBuilder builder, int[] data) {
        return createOffsetVector(builder, data);
    }

    public static int createThirdIdsVector(FlatBufferBuilder builder, int[] data) {
        return createOffsetVector(builder, data);
    }

    /**
     * Shorts take 2 bytes with 2-byte alignment and are stored inline, not as offsets; the same
     * reverse loop makes an array {x, y} read back as x, y.
     */
    public static int createScreenVector(FlatBufferBuilder builder, short[] data) {
        builder.startVector(2, data.length, 2);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addShort(data[i]);
        }
        return builder.endVector();
    }
}
