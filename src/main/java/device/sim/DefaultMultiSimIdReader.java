/*
 * Reads per-slot device ids through a MultiSimTelephonyManager class looked up by reflection. The
 * constructor fetches up to two managers with its static getDefault(int), stopping early when a
 * slot index is out of range, and keeps the class only if setup succeeds. getDeviceIds then calls
 * getDeviceId on each non-null manager. A null list means the class is unavailable or a reflective
 * call failed.
 */
package device.sim;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class DefaultMultiSimIdReader {
    public final Object[] managers = new Object[2];
    public final Class managerClass;

    public DefaultMultiSimIdReader() {
        Class telephonyManagerType = null;
        try {
            Class loadedType = Class.forName("android.telephony.MultiSimTelephonyManager");
            Method getDefaultMethod = loadedType.getMethod("getDefault", Integer.TYPE);
            getDefaultMethod.setAccessible(true);
            // Any exception other than ArrayIndexOutOfBoundsException (which reflection wraps)
            // abandons setup and leaves managerClass null, even if slot 0 succeeded.
            for (int i = 0; i < this.managers.length; i++) {
                try {
                    this.managers[i] = getDefaultMethod.invoke(null, i);
                } catch (InvocationTargetException e) {
                    // E.g. on a single-slot device, index 1 throws, so managers[1] stays null and
                    // slot 0 is kept.
                    if (!(e.getCause() instanceof ArrayIndexOutOfBoundsException)) throw e;
                    break;
                }
            }
            telephonyManagerType = loadedType;
        } catch (Exception e) {
        }
        this.managerClass = telephonyManagerType;
    }

    public final boolean hasAnyManager() {
        return this.managerClass != null && (this.managers[0] != null || this.managers[1] != null);
    }

    public final List getDeviceIds() {
        if (this.managerClass == null) {
            return null;
        }
        try {
            Method getDeviceIdMethod = this.managerClass.getMethod("getDeviceId");
            List ids = new ArrayList();
            for (Object manager : this.managers) {
                if (manager != null) {
                    // Null managers are skipped, so the list holds 0 to 2 ids and its indexes need
                    // not match slot numbers.
                    ids.add((String) getDeviceIdMethod.invoke(manager));
                }
            }
            return ids;
        } catch (Exception e) {
            return null;
        }
    }
}
