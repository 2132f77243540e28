package app.util;

import android.os.Bundle;
import android.util.Log;

import app.event.EventHelper;

import java.util.ArrayList;

/**
 * Utility helpers for Bundle copying and type checking.
 */
public abstract class BundleUtils {

    /**
     * Copies every value of {@code from} into {@code to}.
     */
    public static void copyBundle(Bundle to, Bundle from) {
        for (String key : from.keySet()) {
            EventHelper.copyValue(key, from.get(key), to, from);
        }
    }

    public static void reportIgnored(int type, String extra) {
    }

    /**
     * Logs the result kind of an upload request (0 sent).
     */
    public static void logResult(int kind, String url) {
        Log.d("alex", "upload " + url + " -> " + kind);
    }

    public static void logUpload(int kind, String name) {
        Log.d("alex", "extras upload " + name + " -> " + kind);
    }

    public static boolean isBoolean(Object obj) {
        return obj instanceof Boolean;
    }

    public static boolean isFloating(Object obj) {
        return obj instanceof Double || obj instanceof Float;
    }

    public static boolean isInteger(Object obj) {
        return obj instanceof Integer || obj instanceof Long;
    }

    public static boolean isString(Object obj) {
        return obj instanceof String;
    }

    public static boolean isList(Object obj) {
        return obj instanceof ArrayList;
    }
}
