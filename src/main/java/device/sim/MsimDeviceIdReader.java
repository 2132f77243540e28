/*
 * Reads device ids through the phone_msim system service and its MSimTelephonyManager class via
 * reflection. The constructor records the class and whether multi-SIM is enabled: 1 for enabled, 0
 * for disabled, or -1 for unknown. getDeviceIds then asks for slots 0 and 1 unless the class is
 * missing or multi-SIM is known to be off.
 */
package device.sim;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public final class MsimDeviceIdReader {
    public final Object msimManager;
    public final int multiSimEnabled;
    public final Class msimClass;

    public MsimDeviceIdReader(Context context) {
        Class msimClass = null;
        this.msimManager = context.getSystemService("phone_msim");
        // -1 unknown, 0 disabled, 1 enabled
        int multiSimState = -1;
        if (this.msimManager != null) {
            try {
                msimClass = Class.forName("android.telephony.MSimTelephonyManager");
            } catch (ClassNotFoundException e) {
            }
            this.msimClass = msimClass;

            msimClass = this.msimClass;
            // If the class was not found, msimClass is null here and the NullPointerException is
            // caught, leaving the state unknown.
            try {
                Object invoke = msimClass.getMethod("isMultiSimEnabled").invoke(this.msimManager);
                if (((Boolean) invoke).booleanValue()) {
                    multiSimState = 1;
                } else {
                    multiSimState = 0;
                }
            } catch (Exception e2) {
            }

            this.multiSimEnabled = multiSimState;
            return;
        }
        this.msimClass = null;
        this.multiSimEnabled = -1;
    }

    public final boolean isAvailable() {
        return this.msimClass != null;
    }

    public final List getDeviceIds() {
        // An unknown state (-1) still attempts the lookup; only an explicit disabled result skips
        // it.
        if (this.msimClass == null || this.multiSimEnabled == 0) {
            return null;
        }

        try {
            Method method = this.msimClass.getMethod("getDeviceId", Integer.TYPE);
            return Arrays.asList(
                    (String) method.invoke(this.msimManager, 0),
                    (String) method.invoke(this.msimManager, 1));
        } catch (Exception e) {
            return null;
        }
    }
}
