/*
 * Reads the activation reply table in place from its ByteBuffer. ConfigRoot.getPayload positions
 * it with __assign, and each getter finds its slot in the vtable and decodes the value there on
 * every call, copying nothing ahead of time.
 */
package schema;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Table ConfigPayload, the activation reply held by ConfigRoot, one field per slot:
 *    0 token: str
 *    1 serverTime: long
 *    2 regAttrInfo: int
 *    3 mac: str
 *    4 campaign: str
 *    5 channel: str
 *    6 channelName: str
 *    7 channelSource: str
 *    8 channelSaved: bool
 *    9 status: int
 *   10 expireTime: long
 *   11 deviceId: str
 *   12 appId: str
 *   13 region: str
 *   14 userId: str
 *   15 trackingFlag: bool
 *   16 retryCount: int
 *   17 timeout: int
 *   18 version: int
 */
public final class ConfigPayload extends Table {
    /**
     * Matches the nineteen slots described above; the getters never read it.
     */
    public static final int FIELD_COUNT = 19;

    /**
     * Reuses this object for the table at absolute position i; the buffer must already be
     * little-endian, as ConfigRoot.parse sets it.
     */
    public ConfigPayload __assign(int i, ByteBuffer buffer) {
        __reset(i, buffer);
        return this;
    }

    public String getToken() {
        // Vtable positions are 4 plus 2 times the slot, so slot 0 is read at 4 and slot 18,
        // version, at 40. A zero from __offset means the field was omitted, which the builder also
        // does for default values.
        int o = __offset(4);
        // __string follows the stored relative offset to the length-prefixed UTF-8 bytes and
        // decodes a new String each call, so callers reading often may keep the result.
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public long getServerTime() {
        int o = __offset(6);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public int getRegAttrInfo() {
        int o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public String getMac() {
        int o = __offset(10);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getCampaign() {
        int o = __offset(12);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getChannel() {
        int o = __offset(14);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getChannelName() {
        int o = __offset(16);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getChannelSource() {
        int o = __offset(18);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public boolean getChannelSaved() {
        int o = __offset(20);
        // Booleans occupy one byte, and any nonzero value reads as true.
        return o != 0 ? bb.get(o + bb_pos) != 0 : false;
    }

    public int getStatus() {
        int o = __offset(22);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public long getExpireTime() {
        int o = __offset(24);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public String getDeviceId() {
        int o = __offset(26);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getAppId() {
        int o = __offset(28);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getRegion() {
        int o = __offset(30);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getUserId() {
        int o = __offset(32);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public boolean getTrackingFlag() {
        int o = __offset(34);
        return o != 0 ? bb.get(o + bb_pos) != 0 : false;
    }

    public int getRetryCount() {
        int o = __offset(36);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getTimeout() {
        int o = __offset(38);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getVersion() {
        int o = __offset(40);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }
}
