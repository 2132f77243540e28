/*
 * Immutable value holding the activation reply, with one constructor argument per ConfigPayload
 * field in the same slot order, so a parser can copy each getter's result straight in. When it is
 * built from those getters, absent strings arrive as null and absent numbers and flags as 0 or
 * false.
 */
package request;

/**
 * The activation reply as InstallReportTask.ConfigParser reads it from ConfigPayload.
 */
public class ActivateResponse {
    public final String token;
    public final long serverTime;
    public final int regAttrInfo;
    public final String mac;
    public final String campaign;
    public final String channel;
    public final String channelName;
    public final String channelSource;
    public final boolean channelSaved;
    public final int status;
    public final long expireTime;
    public final String deviceId;
    public final String appId;
    public final String region;
    public final String userId;
    public final boolean trackingFlag;
    public final int retryCount;
    public final int timeout;
    public final int version;

    /**
     * The nineteen arguments are positional, and several runs share a type: channel, channelName
     * and channelSource are three adjacent strings, and deviceId through userId are four. A
     * swapped pair still compiles, so keep the order matching ConfigPayload slots 0 to 18.
     */
    public ActivateResponse(String token, long serverTime, int regAttrInfo, String mac, String campaign,
                            String channel, String channelName, String channelSource, boolean channelSaved,
                            int status, long expireTime, String deviceId, String appId, String region,
                            String userId, boolean trackingFlag, int retryCount, int timeout, int version) {
        this.token = token;
        this.serverTime = serverTime;
        this.regAttrInfo = regAttrInfo;
        this.mac = mac;
        this.campaign = campaign;
        this.channel = channel;
        this.channelName = channelName;
        this.channelSource = channelSource;
        this.channelSaved = channelSaved;
        this.status = status;
        this.expireTime = expireTime;
        this.deviceId = deviceId;
        this.appId = appId;
        this.region = region;
        this.userId = userId;
        this.trackingFlag = trackingFlag;
        this.retryCount = retryCount;
        this.timeout = timeout;
        this.version = version;
    }

    /**
     * Returns the same value as the public field, which is final and set only by the constructor.
     */
    public boolean isChannelSaved() {
        return channelSaved;
    }
}
