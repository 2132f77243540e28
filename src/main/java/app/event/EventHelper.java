/*
 * Static helpers for event bundles. isAllowed checks each value against the type its key suffix
 * demands and stops at the first mismatch, while copyValue moves one value between bundles and
 * keeps its type. Both rely on BundleUtils for the type tests and for reporting problems.
 */
package app.event;

import android.os.Bundle;

import java.util.ArrayList;

import app.metrics2.StatsReporter;
import app.util.BundleUtils;

/**
 * Checks event parameters against the type their key suffix names, and copies bundle values.
 */
public abstract class EventHelper {

    /**
     * A value whose type does not match its key suffix (_s string, _l integer, _d floating,
     * _b boolean) is reported and the event is refused.
     */
    public static boolean isAllowed(int eventId, Bundle params) {
        // A missing bundle has nothing to check and passes.
        if (params == null) {
            return true;
        }
        for (String key : params.keySet()) {
            Object value = params.get(key);
            // Null values are never checked, and neither are keys without one of the four
            // suffixes.
            if (value == null) {
                continue;
            }
            boolean ok = true;
            if (key.endsWith("_s")) {
                ok = BundleUtils.isString(value);
            } else if (key.endsWith("_l")) {
                ok = BundleUtils.isInteger(value);
            } else if (key.endsWith("_d")) {
                ok = BundleUtils.isFloating(value);
            } else if (key.endsWith("_b")) {
                ok = BundleUtils.isBoolean(value);
            }
            // Only the first bad key is reported. For example, a key "price_d" whose value fails
            // BundleUtils.isFloating sends one check report and refuses the event without looking
            // at later keys.
            if (!ok) {
                StatsReporter.reportCheckEvent(String.valueOf(eventId), key, "type",
                        String.valueOf(value), "attr");
                return false;
            }
        }
        return true;
    }

    /**
     * Copies one value of {@code from} into {@code to} with its own type; other types are ignored.
     */
    public static void copyValue(String key, Object value, Bundle to, Bundle from) {
        if (value instanceof String) {
            to.putString(key, (String) value);
        } else if (value instanceof Integer) {
            to.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            to.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            to.putDouble(key, (Double) value);
        } else if (value instanceof Float) {
            to.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            to.putBoolean(key, (Boolean) value);
        } else if (BundleUtils.isList(value)) {
            to.putStringArrayList(key, from.getStringArrayList(key));
        } else {
            // Any other type is reported as ignored, and nothing is written to to.
            BundleUtils.reportIgnored(0, key);
        }
    }
}
