/*
 * Normalizes module names for table keys: null becomes an empty string, others are lower-cased
 * with Locale.US so the result does not depend on the device language.
 */
package app.experiment;

import java.util.Locale;

/** Module names are stored lower-cased, as CloudManager.registerKeys keeps them. */
public final class ModuleNames {
    private ModuleNames() {
    }

    public static String toKey(String moduleName) {
        return moduleName == null ? "" : moduleName.toLowerCase(Locale.US);
    }
}
