/*
 * Gathers the rules for HLS downloads in two static instances. Helper handles the JSON storage of
 * segment lists and resume remarks, and it sends isSplitBlocked to the static Rules instance.
 * Rules extends Helper and adds the HLS test, the resume index and the check that all segment
 * files exist. Because isSplitBlocked always goes through the static policy field, both instances
 * give the same answer.
 */
package policy;

import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import playlist.PartSource;

/**
 * How HLS downloads (an m3u8 playlist and its segments) are fetched: never split into ranges,
 * segments kept as a JSON list ("m3u8_list") and the position as a JSON remark.
 */
public abstract class ConnectionPolicy {

    /**
     * HELPER and policy are separate objects, but all shared rules live in the Rules instance held
     * by policy.
     */
    public static final Helper HELPER = new Helper();
    public static final Rules policy = new Rules();

    public static class Helper {

        /** HLS playlists are fetched whole by one thread. */
        public boolean isSplitBlocked(String mimeType, String filePath) {
            return policy.appliesTo(mimeType, filePath);
        }

        /** The stored segment list; null, empty or unreadable gives no segments. */
        public Stream<PartSource> parseSegments(String json) {
            // An empty string and null are treated alike.
            if (TextUtils.isEmpty(json)) {
                return Stream.empty();
            }
            try {
                JSONArray array = new JSONArray(json);
                // One bad element, such as one missing "url", makes getString throw and the whole
                // list comes back empty instead of partly filled.
                PartSource[] parts = new PartSource[array.length()];
                for (int i = 0; i < parts.length; i++) {
                    JSONObject object = array.getJSONObject(i);
                    // A missing duration defaults to 0.
                    parts[i] = new PartSource(object.getString("url"), (float) object.optDouble("duration", 0));
                }
                return Stream.of(parts);
            } catch (JSONException e) {
                return Stream.empty();
            }
        }

        /**
         * Writes the same url and duration keys that parseSegments reads, so the two round-trip;
         * each element must be a PartSource.
         */
        public String serializeSegments(List pieces) throws JSONException {
            JSONArray array = new JSONArray();
            for (Object piece : pieces) {
                JSONObject object = new JSONObject();
                object.put("url", ((PartSource) piece).getUrl());
                object.put("duration", ((PartSource) piece).getDuration());
                array.put(object);
            }
            return array.toString();
        }

        /** 3725000 ms gives "01:02:05", 65000 gives "01:05". */
        public String formatDuration(long millis) {
            // Integer division drops the sub-second part, and below one hour the minutes are not
            // wrapped, so 3599999 ms gives "59:59".
            long seconds = millis / 1000;
            if (seconds >= 3600) {
                return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
            }
            return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        }

        /**
         * Keeps the resume position (byte offset and segment index out of count) as a JSON object
         * with the keys url, path, offset, index and count.
         */
        public String buildRemark(String url, String path, long offset, int index, int count) throws JSONException {
            JSONObject object = new JSONObject();
            object.put("url", url);
            object.put("path", path);
            object.put("offset", offset);
            object.put("index", index);
            object.put("count", count);
            return object.toString();
        }

        /** The rule a remark stores, or null when the remark is empty or not one. */
        public ScheduleRule findRule(String remark) {
            if (TextUtils.isEmpty(remark)) {
                return null;
            }
            try {
                // A remark that is not valid JSON for ScheduleRule becomes null instead of an
                // exception.
                return ScheduleRule.fromJson(remark);
            } catch (JSONException e) {
                return null;
            }
        }

        /** Drops the internal "pieceList" from a tag before it is broadcast. */
        public String normalizeExtra(String extraTag) throws JSONException {
            // Throws JSONException when the tag is not a JSON object; a tag without pieceList
            // passes through re-serialized.
            JSONObject object = new JSONObject(extraTag);
            object.remove("pieceList");
            return object.toString();
        }
    }

    public static class Rules extends Helper {

        /** An HLS download: a playlist MIME type or a path ending in ".m3u8". */
        public boolean appliesTo(String mimeType, String filePath) {
            // The MIME comparison is exact and case-sensitive, while the path check below ignores
            // case.
            if (mimeType != null && (mimeType.equals("application/vnd.apple.mpegurl")
                    || mimeType.equals("application/x-mpegurl") || mimeType.equals("audio/x-mpegurl"))) {
                return true;
            }
            return filePath != null && filePath.toLowerCase(Locale.ROOT).endsWith(".m3u8");
        }

        /** The segment to resume at: the remark's index, else the first. */
        public int getStartPart(String remark) {
            ScheduleRule rule = findRule(remark);
            // With no readable remark, downloading starts at segment 0.
            return rule == null ? 0 : rule.index;
        }

        /** Every segment's file ("&lt;dir&gt;/&lt;i&gt;.mp4" beside the playlist) is there. */
        public boolean isComplete(String filePath, List<PartSource> parts) {
            if (filePath == null || parts == null || parts.isEmpty()) {
                return false;
            }
            // Segment files are looked up in the playlist file's own directory.
            File dir = new File(filePath).getParentFile();
            for (int i = 0; i < parts.size(); i++) {
                // Only existence as a regular file is checked, not size; for three parts, 0.mp4,
                // 1.mp4 and 2.mp4 must all be present.
                if (!new File(dir, i + ".mp4").isFile()) {
                    return false;
                }
            }
            return true;
        }
    }
}
