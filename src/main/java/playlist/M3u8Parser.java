/*
 * Parses a local copy of a media playlist into PartSource entries by scanning it line by line. The
 * URL is needed only to make segment URIs absolute.
 */
package playlist;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a downloaded m3u8 media playlist: each "#EXTINF:&lt;seconds&gt;," line gives the duration
 * of the URI line after it, which is resolved against the playlist's own URL.
 */
public class M3u8Parser {

    /** The playlist's segments, or null when the file cannot be read or lists none. */
    public List<PartSource> parse(String playlistUrl, String filePath) {
        // Segments come back in playlist order.
        List<PartSource> parts = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(filePath), StandardCharsets.UTF_8))) {
            // A malformed playlist URL, or a segment line that cannot be resolved, raises
            // MalformedURLException, an IOException, so the whole parse returns null.
            URL base = new URL(playlistUrl);
            // Holds the last EXTINF duration until the next URI line uses it, then resets, so a
            // URI with no EXTINF before it gets 0.
            float duration = 0f;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Skips the 8 characters of "#EXTINF:" and stops at the comma if there is one,
                    // so "#EXTINF:9.5,title" gives "9.5".
                    String value = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    try {
                        duration = Float.parseFloat(value);
                    } catch (NumberFormatException e) {
                        // An unreadable duration becomes 0 instead of dropping the segment.
                        duration = 0f;
                    }
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    // A relative line is resolved against the playlist URL's directory; an
                    // absolute one is kept as it is.
                    parts.add(new PartSource(new URL(base, line).toString(), duration));
                    duration = 0f;
                }
            }
        } catch (IOException e) {
            return null;
        }
        // A readable file with no URI lines gives null, not an empty list.
        return parts.isEmpty() ? null : parts;
    }
}
