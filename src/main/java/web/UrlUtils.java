/*
 * URL path tests used when download requests are set up.
 */
package web;

import android.net.Uri;

import java.util.Locale;

/** URL tests for download requests. */
public abstract class UrlUtils {

    /**
     * An HLS playlist (path ending in ".m3u8") gets a folder of its own, since its segments are
     * written beside it.
     */
    public static boolean needsOwnFolder(String url) {
        String path = Uri.parse(url).getPath();
        // Only the lower-cased path is tested, so a query or upper case doesn't matter:
        // "/a/B.M3U8?x=1" counts, while a null path counts as false.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8");
    }
}
