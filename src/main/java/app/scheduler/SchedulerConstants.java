/*
 * Holds a preference name and a preference key, each built by BitSwapper.decodeToString when the
 * class loads.
 */
package app.scheduler;

import app.device.BitSwapper;

public abstract class SchedulerConstants {
    public static final String PREF_NAME = BitSwapper.decodeToString(new byte[]{});
    public static final String PREF_KEY = BitSwapper.decodeToString(new byte[]{});

}
