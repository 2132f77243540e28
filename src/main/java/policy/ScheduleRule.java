/*
 * Holds one download position parsed from a JSON remark; fromJson fills the public fields in one
 * pass and getOffset hands back the byte count of the segments already done.
 */
package policy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The position of an HLS download, as its remark stores it: the segment being fetched (url, path,
 * index of count) and the bytes of the segments before it (offset).
 */
public class ScheduleRule {
    public String url;
    public String path;
    public long offset;
    public int index;
    public int count;

    /**
     * Missing keys leave empty strings and zeros rather than failing; only text that is not a JSON
     * object makes the constructor throw JSONException.
     */
    public static ScheduleRule fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ScheduleRule rule = new ScheduleRule();
        rule.url = object.optString("url");
        rule.path = object.optString("path");
        rule.offset = object.optLong("offset");
        rule.index = object.optInt("index");
        rule.count = object.optInt("count");
        return rule;
    }

    public long getOffset() {
        return offset;
    }
}
