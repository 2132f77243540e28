/*
 * Rejects caller input with IllegalArgumentException before it reaches a query: selections,
 * projections and sort orders are matched against an allowed-column set, while isValidPath answers
 * true or false for file paths.
 */
package apollo.download;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the selections callers hand to DownloadProvider and the paths it opens.
 */
public abstract class QueryValidator {

    public static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "AND", "OR", "NOT", "IS", "NULL", "IN", "LIKE", "BETWEEN"));

    /**
     * A word must start with a letter or underscore, so numbers such as 200 are never checked as
     * columns.
     */
    public static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Quoted literals are left out; every other word must be an SQL keyword or a column in
     * allowed, else IllegalArgumentException. A null selection passes.
     */
    public static void checkColumns(String selection, Set allowed) {
        if (selection == null) {
            return;
        }
        // Example: status = 'a b' AND title LIKE 'x%' leaves the words status, AND, title and
        // LIKE; with an odd number of quotes, the text after the last one stays unquoted and is
        // checked.
        String unquoted = selection.replaceAll("'[^']*'", " ");
        Matcher matcher = WORD.matcher(unquoted);
        while (matcher.find()) {
            String word = matcher.group();
            // Keywords match in any case, but a column must match an entry of the allowed set
            // exactly.
            if (!KEYWORDS.contains(word.toUpperCase(Locale.ROOT)) && !allowed.contains(word)) {
                throw new IllegalArgumentException("Invalid column in selection: " + word);
            }
        }
    }

    public static final Pattern SORT_ORDER = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)(\\s+(?i:ASC|DESC))?");

    /**
     * Each projection entry must be a column in allowed or an entry of the app's own projection
     * (its aliases and literals), else IllegalArgumentException. A null projection passes.
     */
    public static void checkProjection(String[] projection, Set allowed, List appProjection) {
        if (projection == null) {
            return;
        }
        for (String column : projection) {
            if (!allowed.contains(column) && !appProjection.contains(column)) {
                throw new IllegalArgumentException("Invalid column in projection: " + column);
            }
        }
    }

    /**
     * A sort order must be one column in allowed, optionally followed by ASC or DESC, else
     * IllegalArgumentException. A null sort order passes.
     */
    public static void checkSortOrder(String sortOrder, Set allowed) {
        if (sortOrder == null) {
            return;
        }
        // matches needs the whole trimmed text to fit, so title DESC passes and title, status
        // fails.
        Matcher matcher = SORT_ORDER.matcher(sortOrder.trim());
        if (!matcher.matches() || !allowed.contains(matcher.group(1))) {
            throw new IllegalArgumentException("Invalid sort order: " + sortOrder);
        }
    }

    /** True when the canonical path lies inside one of the allowed directories. */
    public static boolean isValidPath(String path, List<File> allowed) {
        try {
            // The canonical form resolves .. and symbolic links, so a path is judged by where it
            // really lands.
            String canonical = new File(path).getCanonicalPath();
            for (File dir : allowed) {
                // The separator keeps a sibling such as /data/app2 from matching /data/app, and
                // the directory itself does not count as inside.
                if (canonical.startsWith(dir.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
