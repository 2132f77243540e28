/*
 * Singleton with one case-insensitive equality test, in which a null on either side yields false.
 */
package text;

/** String comparisons the download manager's requests use. */
public final class StringHelper {
    public static final StringHelper INSTANCE = new StringHelper();

    /** Equal ignoring case; null matches nothing. */
    public boolean matches(String value, String other) {
        return value != null && other != null && value.equalsIgnoreCase(other);
    }
}
