package app.utils;

import android.content.Context;

import checks.StringChecks;

/**
 * Static helpers that only delegate to StringChecks.
 */
public abstract class ExperimentFlags {

    public static boolean isValidName(String str) {
        return StringChecks.isValid(str);
    }

    /**
     * The context is passed through to StringChecks together with the name.
     */
    public static boolean isValidIn(Context context, String name) {
        return StringChecks.isValidIn(name, context);
    }
}
