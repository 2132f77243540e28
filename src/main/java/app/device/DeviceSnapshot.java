/*
 * Builds a small device snapshot as two JSON strings plus their combined entry count. The fields
 * are final and set only by the constructor.
 */
package app.device;

import android.content.Context;

import org.json.JSONObject;

/** The device state sent with config requests: state and process JSON, and how many entries they hold. */
public final class DeviceSnapshot {
    public final String stateJson;
    public final String psJson;
    public final int count;

    public DeviceSnapshot(String stateJson, String psJson, int count) {
        this.stateJson = stateJson;
        this.psJson = psJson;
        this.count = count;
    }

    /** Battery-free snapshot: package and SDK level; null when the context is missing. */
    public static DeviceSnapshot load(Context context) {
        if (context == null) {
            return null;
        }
        try {
            JSONObject state = new JSONObject();
            state.put("sdk", android.os.Build.VERSION.SDK_INT);
            JSONObject ps = new JSONObject();
            ps.put("pkg", context.getPackageName());
            // count is the number of keys in both objects, so as built here it is 1 + 1 = 2.
            return new DeviceSnapshot(state.toString(), ps.toString(), state.length() + ps.length());
        } catch (Exception e) {
            // Any JSON failure gives null, the same result as a missing context.
            return null;
        }
    }
}
