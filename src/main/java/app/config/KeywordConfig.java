package app.config;

import java.util.Map;

import app.core.SdkFacade;
import app.prefs.PreferencesFactory;

/**
 * Synced keywords (prefs "loki_kws_pref") and the broadcast that tells they changed. Shared by
 * remote config, activation and upgrade; each adds the members its callers need.
 */
public abstract class KeywordConfig {
    /** Sent once new keywords are stored; EMPTY_STRING, ACTION and KEYWORD_DELAY name that one action. */
    public static final String EMPTY_STRING = "app.config.KEYWORDS_UPDATED";
    public static final String ACTION = EMPTY_STRING;
    public static final String KEYWORD_DELAY = EMPTY_STRING;

    /** The stored keywords, key to value. */
    public static Map<String, ?> getPrefs() {
        return PreferencesFactory.getPreferences(SdkFacade.getContext2(), "loki_kws_pref").getAll();
    }

    /** The origin level reported with events; 0 until a keyword sets one. */
    public static int getLevel() {
        Object level = getPrefs().get("level");
        try {
            return level == null ? 0 : Integer.parseInt(String.valueOf(level));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
