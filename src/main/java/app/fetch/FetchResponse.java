/*
 * Plain mutable holder for the parsed reply; fields stay null or 0 until set.
 */
package app.fetch;

import java.util.Map;

/** The keyword sync reply: a token for the next request, a text, the keywords and their CRC32. */
public class FetchResponse {
    public String token;
    public String text;
    public int keywordCrc32;
    public Map<String, String> keywords;
}
