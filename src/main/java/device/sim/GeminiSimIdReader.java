/*
 * Reads device ids for two SIM slots through a vendor telephony class found by reflection. The
 * constructor resolves both slot indexes from the GEMINI_SIM_1 and GEMINI_SIM_2 constants, trying
 * Phone first and PhoneConstants second, with -1 meaning not found. readDeviceIds constructs the
 * vendor manager with the context and passes both indexes to its getDeviceId(int). isSupported
 * checks only the first slot index.
 */
package device.sim;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public final class GeminiSimIdReader {
    public final Context context;
    public final int slot1Index;
    public final int slot2Index;

    public GeminiSimIdReader(Context context) {
        this.context = context;
        String phoneClass = "com.android.internal.telephony.Phone";
        int phoneSlot1 = readSimIntField("com.android.internal.telephony.Phone", "GEMINI_SIM_1");
        int slot2Index;
        if (phoneSlot1 < 0) {
            // Fall back to the constants holder when Phone has no slot fields
            phoneClass = "com.android.internal.telephony.PhoneConstants";
            int slot1Index = readSimIntField("com.android.internal.telephony.PhoneConstants", "GEMINI_SIM_1");
            if (slot1Index < 0) {
                // With no slot 1 constant in either class, slot 2 is not looked up and both
                // indexes are -1.
                slot2Index = -1;
                this.slot1Index = -1;
            } else {
                this.slot1Index = slot1Index;
                slot2Index = readSimIntField(phoneClass, "GEMINI_SIM_2");
            }
        } else {
            this.slot1Index = phoneSlot1;
            slot2Index = readSimIntField(phoneClass, "GEMINI_SIM_2");
        }
        this.slot2Index = slot2Index;
    }

    public final boolean isSupported() {
        return slot1Index >= 0;
    }

    public final List readDeviceIds() {
        try {
            Class manager = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
            Object telephony = manager.getDeclaredConstructor(Context.class).newInstance(context);
            return invokeDeviceIds(manager, telephony, "getDeviceId");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns -1 for a missing class or field or any other reflective failure. A null value also
     * lands here, through the unboxing exception.
     */
    public static int readSimIntField(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getField(fieldName);
            field.setAccessible(true);
            return (Integer) field.get(null);
        } catch (Exception e) {
            return -1;
        }
    }

    public final List invokeDeviceIds(Class manager, Object telephony, String methodName) {
        try {
            Method method = manager.getMethod(methodName, Integer.TYPE);
            // Arrays.asList gives a fixed-size list of two ids in slot order. slot2Index may be -1
            // when only slot 1 was found.
            return Arrays.asList(
                    (String) method.invoke(telephony, slot1Index),
                    (String) method.invoke(telephony, slot2Index));
        } catch (Exception e) {
            return null;
        }
    }
}
