/*
 * Returns a random delay of 2 to 179 seconds while the clock's minute falls in a sync window, and
 * zero at all other times.
 */
package app.device;

import java.util.Calendar;
import java.util.Random;

public abstract class DelayUtils {

    public static long getDelayMillis() {
        if (isInSyncWindow()) {
            return randomDelayMillis();
        }
        return 0;
    }

    // Minutes around the full and the half hour
    public static boolean isInSyncWindow() {
        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.MINUTE);
        // The windows are minutes 0–3, 57–59 and 27–33; for example, minute 30 returns true and
        // minute 10 returns false.
        if (minute < 0 || minute > 3) {
            if (minute < 57 || minute > 60) {
                return minute >= 27 && minute <= 33;
            }
            return true;
        }
        return true;
    }

    public static long randomDelayMillis() {
        Random random = new Random();
        // nextInt(178) gives 0–177, and adding 2 gives 2–179 seconds; for example, a draw of 0
        // yields 2000 ms.
        return (random.nextInt(180 - 2) + 2) * 1000;
    }
}
