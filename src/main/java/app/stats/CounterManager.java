/*
 * Keeps five per-day counters and answers whether each event type may still go out, all under the
 * lock of the single shared instance. Callers check an allowsType method before sending and call
 * the matching increment afterwards, so a type is stopped only once its count reaches the quota.
 * The counters reset lazily: both checks and increments first compare the current day number with
 * the stored one.
 */
package app.stats;

import android.text.TextUtils;

import app.core.SdkFacade;

/**
 * Event counters and their quota level. The level (config "SayjNPj") switches the keep-alive events
 * off (0), limits each counted type to its daily quota (1) or lets all through (2); the quotas
 * (config "8YPxif", five comma separated numbers for the first..fifth counter) reset every day.
 */
public final class CounterManager {
    public static final int LEVEL_OFF = 0;
    public static final int LEVEL_QUOTA = 1;
    public static final int LEVEL_ALL = 2;
    /**
     * Quota i caps counter i for one day. With these defaults the second counter lets 48 events
     * through and the fourth lets 10 through.
     */
    public static final int[] DEFAULT_QUOTAS = {24, 48, 24, 10, 24};
    private static final long DAY_MS = 86400000L;
    private static final CounterManager INSTANCE = new CounterManager();

    private int level = LEVEL_QUOTA;
    private int[] quotas = DEFAULT_QUOTAS.clone();
    private final int[] counts = new int[5];
    /**
     * Days since the epoch, counted from UTC midnight. -1 forces a reset on first use.
     */
    private long day = -1;

    public static CounterManager getInstance() {
        return INSTANCE;
    }

    /** Takes the level from the config, with the given level as its default. */
    public synchronized void reportLevel(int level) {
        try {
            // An unreadable value falls back to the argument, so reportLevel(1) with the config
            // set to "x" gives level 1. Values other than 0 and 1 act like 2, because allows
            // treats only those two specially.
            this.level = Integer.parseInt(SdkFacade.getConfig("SayjNPj", String.valueOf(level)).trim());
        } catch (NumberFormatException e) {
            this.level = level;
        }
    }

    /** Reloads the daily quotas from the config; an absent or unreadable list keeps the defaults. */
    public synchronized void refreshLevel() {
        int[] parsed = DEFAULT_QUOTAS.clone();
        String value = SdkFacade.getConfig("8YPxif", "");
        if (!TextUtils.isEmpty(value)) {
            String[] parts = value.split(",");
            // A list with the wrong count, say four numbers, is ignored as a whole and the
            // defaults stay. A single bad number also resets all five quotas.
            if (parts.length == parsed.length) {
                try {
                    for (int i = 0; i < parts.length; i++) {
                        parsed[i] = Integer.parseInt(parts[i].trim());
                    }
                } catch (NumberFormatException e) {
                    parsed = DEFAULT_QUOTAS.clone();
                }
            }
        }
        // The array is replaced, not changed in place, and today's counts are kept. Lowering a
        // quota below today's count therefore blocks that type for the rest of the day.
        quotas = parsed;
    }

    public boolean allowsTypeA() {
        return allows(0);
    }

    public boolean allowsTypeB() {
        return allows(1);
    }

    public boolean allowsTypeC() {
        return allows(2);
    }

    /** Type D is not counted: only the level decides. */
    public synchronized boolean allowsTypeD() {
        return level != LEVEL_OFF;
    }

    /**
     * Type E is checked against the fourth counter and type F against the fifth, the slots that
     * incrementFourth and incrementFifth raise.
     */
    public boolean allowsTypeE() {
        return allows(3);
    }

    public boolean allowsTypeF() {
        return allows(4);
    }

    public void incrementFirst() {
        increment(0);
    }

    public void incrementSecond() {
        increment(1);
    }

    public void incrementThird() {
        increment(2);
    }

    public void incrementFourth() {
        increment(3);
    }

    public void incrementFifth() {
        increment(4);
    }

    private synchronized boolean allows(int counter) {
        if (level == LEVEL_OFF) {
            return false;
        }
        // Level 2, or any non-zero value other than 1, skips the quota check entirely.
        if (level != LEVEL_QUOTA) {
            return true;
        }
        rollDay();
        // Example: with a quota of 24 and 24 increments today, 24 < 24 is false, so the type stays
        // blocked until the day rolls over.
        return counts[counter] < quotas[counter];
    }

    private synchronized void increment(int counter) {
        // Counts grow at every level, but only level 1 reads them.
        rollDay();
        counts[counter]++;
    }

    /**
     * Called only from synchronized methods and relies on their lock. The day turns at UTC
     * midnight because epoch milliseconds are divided by whole days.
     */
    private void rollDay() {
        long today = System.currentTimeMillis() / DAY_MS;
        if (today != day) {
            day = today;
            java.util.Arrays.fill(counts, 0);
        }
    }
}
