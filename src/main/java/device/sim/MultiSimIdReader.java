/*
 * Reads one device id per slot from the platform TelephonyManager, using the slot count fixed at
 * construction. getDeviceIds returns null for zero or one slot, and otherwise a list in slot
 * order, e.g. two slots give the ids for slots 0 and 1.
 */
package device.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public final class MultiSimIdReader {
    public final TelephonyManager telephonyManager;
    public final int phoneCount;

    public MultiSimIdReader(Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.phoneCount = telephonyManager.getPhoneCount();
    }

    public final boolean hasMultipleSims() {
        return phoneCount > 1;
    }

    public final List getDeviceIds() {
        int slotCount = phoneCount;
        if (slotCount <= 1) {
            return null;
        }
        List ids = new ArrayList(slotCount);
        for (int i = 0; i < phoneCount; i++) {
            ids.add(telephonyManager.getDeviceId(i));
        }
        return ids;
    }
}
