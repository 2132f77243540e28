/*
 * Decides, in the same way every time for a given channel id, whether this install falls inside a
 * sampling range. A CRC32 of SdkFacade's channel id gives a bucket in [1, max]. The bucket is
 * cached per max and then tested against the range, so repeated checks always give the same
 * answer.
 */
package app.device;

import android.content.Context;

import app.core.SdkFacade;

import java.util.HashMap;
import java.util.zip.CRC32;

public abstract class SamplingGate {
    public static HashMap thresholdCache;

    static {
        thresholdCache = new HashMap(4);
    }

    /**
     * A percentage check: true when the bucket, taken out of 100, is at most percent.
     */
    public static boolean isInPercentage(Context c, int percent) {
        return isInRange(c, 0, percent, 100);
    }

    /**
     * rangeEnd is clamped to [0, 100] before validation. So with max below 100, a large rangeEnd
     * is clamped to 100 and then fails the check against max.
     */
    public static boolean isInRange(Context c, int rangeStart, int rangeEnd, int max) {
        if (rangeEnd < 0) {
            rangeEnd = 0;
        } else if (rangeEnd > 100) {
            rangeEnd = 100;
        }
        if (max <= 0 || rangeStart < 0 || rangeEnd < 0 || rangeStart > max
                || rangeEnd > max || rangeStart > rangeEnd) {
            throw new IllegalArgumentException("value must [0-" + max + "] and rangeStart must <= rangeEnd."
                    + "rangeStart=" + rangeStart + ",rangeEnd=" + rangeEnd);
        }
        if (rangeEnd == 0) {
            return false;
        }
        String key = "" + max;
        Integer cached = (Integer) thresholdCache.get(key);
        int bucket;
        if (cached == null) {
            // Stable bucket in [1, max] derived from the channel id.
            CRC32 crc = new CRC32();
            crc.update(SdkFacade.getChannelId().getBytes());
            // Example: a CRC value of 250 with max 100 gives 250 % 100 + 1 = 51. That passes
            // isInPercentage(c, 60) and fails isInPercentage(c, 40).
            bucket = (int) (crc.getValue() % max) + 1;
            thresholdCache.put(key, bucket);
        } else {
            bucket = cached.intValue();
        }
        // The bucket is never below 1, so a range starting at 0 behaves like one starting at 1.
        if (bucket > 0 && bucket >= rangeStart && bucket <= rangeEnd
        ) {
            return true;
        }
        return false;
    }
}
