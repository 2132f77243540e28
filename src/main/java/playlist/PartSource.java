/*
 * An immutable pair of segment URL and duration; ConnectionPolicy turns it into JSON and back.
 */
package playlist;

/** One HLS segment: its absolute URL and its duration in seconds. */
public class PartSource {
    public final String url;
    public final float duration;

    public PartSource(String url, float duration) {
        this.url = url;
        this.duration = duration;
    }

    public String getUrl() {
        return url;
    }

    public float getDuration() {
        return duration;
    }
}
