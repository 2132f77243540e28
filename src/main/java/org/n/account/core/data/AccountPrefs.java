/*
 * Reads single string values from a private SharedPreferences file.
 */
package org.n.account.core.data;

import android.content.Context;

/**
 * The account module's own small settings file.
 */
public abstract class AccountPrefs {
    public static final String NAME = "account_prefs";

    public static String getString(Context context, String key) {
        // Returns null when the key has never been written.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }
}
