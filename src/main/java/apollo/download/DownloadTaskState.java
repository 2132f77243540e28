/*
 * Converts per-thread progress to and from the JSON text kept in the threads_msg column: encode
 * writes one object per thread, and parseThreads rebuilds a fresh list from it, falling back to
 * the caller's list whenever the text cannot be used.
 */
package apollo.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The per-thread progress of a task and its stored form, the "threads_msg" column (a JSON array).
 */
public abstract class DownloadTaskState {

    /** One byte range of a task and the state of the thread that fetches it. */
    public static class Progress implements Serializable {
        public long start;
        /** Inclusive last byte of the range; 0 or less when the length is unknown. */
        public long end;
        public int index;
        public int status;
        public long downloaded;
        public int httpCode;
        public int retryAfter;
        public int retryCount;
    }

    /**
     * A null list gives an empty string.
     */
    public static String encode(List<Progress> threads) {
        if (threads == null) {
            return "";
        }
        JSONArray array = new JSONArray();
        try {
            for (Progress progress : threads) {
                JSONObject object = new JSONObject();
                object.put("start", progress.start);
                object.put("end", progress.end);
                object.put("index", progress.index);
                object.put("status", progress.status);
                object.put("downloaded", progress.downloaded);
                // httpCode and retryAfter are not written, so a round trip through parseThreads
                // leaves them at 0.
                object.put("retryCount", progress.retryCount);
                array.put(object);
            }
        } catch (JSONException e) {
            // On a JSON failure nothing partial is stored; the result is the empty string, the
            // same as for null.
            return "";
        }
        return array.toString();
    }

    /**
     * Returns the list stored in threadsMsg, or threads unchanged when threadsMsg is empty or not
     * a JSON array.
     */
    public static List<Progress> parseThreads(List<Progress> threads, String threadsMsg) {
        if (threadsMsg == null || threadsMsg.isEmpty()) {
            return threads;
        }
        try {
            JSONArray array = new JSONArray(threadsMsg);
            // The result is a new list; the threads passed in are neither changed nor reused.
            List<Progress> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Progress progress = new Progress();
                // optLong and optInt give 0 for a missing or unreadable key, so an entry {}
                // becomes a range from 0 to 0 with no progress.
                progress.start = object.optLong("start");
                progress.end = object.optLong("end");
                progress.index = object.optInt("index");
                progress.status = object.optInt("status");
                progress.downloaded = object.optLong("downloaded");
                progress.retryCount = object.optInt("retryCount");
                result.add(progress);
            }
            return result;
        } catch (JSONException e) {
            // An element that is not an object also lands here, so one bad entry discards the
            // whole stored list.
            return threads;
        }
    }
}
