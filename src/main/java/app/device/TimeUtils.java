/*
 * Converts the default zone's offset at this moment, daylight saving included, from milliseconds
 * to the caller's unit.
 */
package app.device;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The default time zone's current offset from UTC in the given unit. getOffset, toUnit and
 * getTimezoneOffset are the same call under the names its callers use.
 */
public abstract class TimeUtils {

    public static long getTimezoneOffset(TimeUnit unit) {
        // convert truncates, so a +5:30 offset (19,800,000 ms) in TimeUnit.HOURS gives 5.
        return unit.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    public static long getOffset(TimeUnit unit) {
        return getTimezoneOffset(unit);
    }

    public static long toUnit(TimeUnit unit) {
        return getTimezoneOffset(unit);
    }
}
