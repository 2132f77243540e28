/*
 * Keeps one upgrade offer per package in that package's own preference file. saveTask parses the
 * offer JSON, then stores the raw text under "task" together with a signature ("sig") and the
 * version code ("vc"). loadTask parses the stored text again on every call, so any change to parse
 * also applies to offers stored earlier. InstallTracker writes "ic" and "it" into the same file,
 * which is why clearStore also resets its count and time.
 */
package task;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import app.prefs.PreferencesFactory;

/**
 * Per-package preference file ("upg_" + package) holding the stored offer, its signature, the
 * download id ("id"), the retry value ("rt") and the install time ("it").
 */
public abstract class TaskStore {

    /**
     * For example, package "a.b" gives the file name "upg_a.b".
     */
    public static String suffixKey(String packageName) {
        return "upg_" + packageName;
    }

    public static SharedPreferences prefs(Context context, String packageName) {
        return PreferencesFactory.getPreferences(context, suffixKey(packageName));
    }

    /** A digest over the fields that identify one offer; changes when the server sends another. */
    public static String computeSignature(TaskRecord record) {
        // Only these six fields feed the signature, so two offers that differ only in title, flags
        // or other text get the same value.
        String fields = record.packageName + "|" + record.versionCode + "|" + record.url + "|"
                + record.mediaUrl + "|" + record.md5 + "|" + record.timestamp;
        // The result is the hashCode in hex followed by the text length in hex. For example, a
        // 40-character field string ends in "28". A negative hashCode prints as eight hex digits.
        return Integer.toHexString(fields.hashCode()) + Integer.toHexString(fields.length());
    }

    /** Reads an offer as the update server sends it; null without a package name. */
    public static TaskRecord parse(JSONObject offer) {
        TaskRecord record = new TaskRecord();
        // A null fallback makes a missing key come back as null, and the empty check below then
        // rejects it.
        record.packageName = offer.optString("packageName", null);
        if (TextUtils.isEmpty(record.packageName)) {
            return null;
        }
        // Integer.MIN_VALUE marks a missing version so it can't be mistaken for a real code such
        // as 0.
        record.versionCode = offer.optInt("versionCode", Integer.MIN_VALUE);
        record.versionName = offer.optString("versionName", "");
        record.flags = offer.optInt("flags", 0);
        record.url = offer.optString("url", "");
        record.md5 = offer.optString("md5", "");
        record.size = offer.optLong("size", 0);
        record.mediaUrl = offer.optString("mediaUrl", "");
        record.title = offer.optString("title", "");
        record.text = offer.optString("text", "");
        record.notifyText = offer.optString("notifyText", "");
        record.imageUrl = offer.optString("imageUrl", "");
        record.button = offer.optString("button", "");
        record.action = offer.optInt("action", 0);
        record.style = offer.optInt("style", 0);
        record.notifyTitle = offer.optString("notifyTitle", "");
        record.notifyIntent = offer.optString("notifyIntent", "");
        record.label = offer.optString("label", "");
        record.icon = offer.optString("icon", "");
        record.bannerUrl = offer.optString("bannerUrl", "");
        record.timestamp = offer.optLong("timestamp", 0);
        return record;
    }

    /** Stores the offer with its signature and version code; null when it names no package. */
    public static TaskRecord saveTask(Context context, JSONObject offer) {
        TaskRecord record = parse(offer);
        if (record == null) {
            return null;
        }
        // Stores the offer's full JSON text, keys parse doesn't read included. commit writes
        // synchronously, so a loadTask made right afterwards sees the new offer.
        prefs(context, record.packageName).edit()
                .putString("task", offer.toString())
                .putString("sig", computeSignature(record))
                .putInt("vc", record.versionCode)
                .commit();
        return record;
    }

    /** The stored offer, or null when none is stored. */
    public static TaskRecord loadTask(Context context, String packageName) {
        String json = prefs(context, packageName).getString("task", null);
        if (json == null) {
            return null;
        }
        // Unparsable stored text gives null, and so does stored text whose packageName is missing
        // or empty.
        try {
            return parse(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public static String loadSignature(Context context, String packageName) {
        return prefs(context, packageName).getString("sig", null);
    }

    /** Integer.MIN_VALUE when no offer is stored. */
    public static int loadVersionCode(Context context, String packageName) {
        // Read from "vc", which saveTask writes, so it holds the version of the last offer stored.
        return prefs(context, packageName).getInt("vc", Integer.MIN_VALUE);
    }

    /** When the install of the offer was last started (0 if never). */
    public static long loadInstallTime(Context context, String packageName) {
        return prefs(context, packageName).getLong("it", 0);
    }

    public static void clearStore(Context context, String packageName) {
        // Clears every key in the file, including "id", "rt" and InstallTracker's "ic" and "it",
        // not just the offer.
        prefs(context, packageName).edit().clear().commit();
    }
}
