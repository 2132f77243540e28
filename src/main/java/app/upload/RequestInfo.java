package app.upload;

import java.util.List;

/**
 * Device and app facts an upload carries, loaded fresh for every request (RequestInfoLoader).
 */
public class RequestInfo {
    public DeviceInfo request = new DeviceInfo();
    public Details state = new Details();
    public Settings config = new Settings();

    public static class DeviceInfo {
        public String deviceId;
        public boolean rooted;
        public int platformType;
        public int abi;
        public String manufacturer;
        public String model;
        public String language;
        public int screenDensity;
        public int width;
        public int height;
        public boolean charging;
        public boolean locked;
        public String sessionId;
    }

    public static class Details {
        public List permissions;
        public String name;
        public String version;
        public int id;
        public int orientation;
        public long totalMemory;
        public String locale;
        public String sdkAppKey;
        public String model;
        public int code;
        public String appName;
        public String appId;
        public String channel;
    }

    public static class Settings {
        public boolean enabled;
        public boolean verbose;
        public int count;
    }
}
