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

    public static boolean isInPercentage(Context c, int i) {
        return isInRange(c, 0, i, 100);
    }

    public static boolean isInRange(Context c, int i, int n, int n2) {
        if (n < 0) {
            n = 0;
        } else if (n > 100) {
            n = 100;
        }
        if (n2 <= 0 || i < 0 || n < 0 || i > n2
                || n > n2 || i > n) {
            throw new IllegalArgumentException("value must [0-" + n2 + "] and rangeStart must <= rangeEnd."
                    + "rangeStart=" + i + ",rangeEnd=" + n);
        }
        if (n == 0) {
            return false;
        }
        String str = "" + n2;
        Integer n3 = (Integer) thresholdCache.get(str);
        int n4;
        if (n3 == null) {
            // Stable bucket in [1, n2] derived from the channel id.
            CRC32 crc = new CRC32();
            crc.update(SdkFacade.getChannelId().getBytes());
            n4 = (int) (crc.getValue() % n2) + 1;
            thresholdCache.put(str, n4);
        } else {
            n4 = n3.intValue();
        }
        if (n4 > 0 && n4 >= i && n4 <= n
        ) {
            return true;
        }
        return false;
    }
}
