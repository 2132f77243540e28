/*
 * Reads the keyword preferences store and announces changes to it. getPrefs takes a snapshot of
 * the whole store, and getLevel and getPref read single entries from that snapshot.
 * registerListener hooks one change listener, which broadcasts ACTION inside this package on the
 * executor set by setExecutor, or on the calling thread when none is set. The params kept by
 * registerListener supply the product id that reportExternalSource logs.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.Executor;

import app.core.SdkFacade;
import app.prefs.PreferencesFactory;
import device.params.ParamSource;
import logging.EventLogger;

/**
 * Synced keywords (prefs "loki_kws_pref") and the broadcast that tells they changed. Shared by
 * remote config, activation and upgrade; each adds the members its callers need.
 */
public abstract class KeywordConfig {
    /** Sent once new keywords are stored. */
    public static final String ACTION = "app.config.KEYWORDS_UPDATED";

    /** The stored keywords, key to value. */
    public static Map<String, ?> getPrefs() {
        return PreferencesFactory.getPreferences(SdkFacade.getContext(), "loki_kws_pref").getAll();
    }

    /** The origin level reported with events; 0 until a keyword sets one. */
    public static int getLevel() {
        Object level = getPrefs().get("level");
        try {
            // String.valueOf lets both a stored Integer 3 and a stored String "3" give 3. Text
            // such as "2.5" or "x" throws and falls back to 0.
            return level == null ? 0 : Integer.parseInt(String.valueOf(level));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Activation side (EventManager.start, ChannelCorrectionReceiver, InstallReportTask).

    public static volatile Executor executor;
    public static volatile ParamSource source;
    public static SharedPreferences.OnSharedPreferenceChangeListener listener;

    public static String getPref(String key, String defaultValue) {
        Object value = getPrefs().get(key);
        // A value stored under another type, such as an Integer, counts as absent and gives
        // defaultValue.
        return value instanceof String ? (String) value : defaultValue;
    }

    public static void setExecutor(Executor value) {
        executor = value;
    }

    /** Keeps the params and, on each keyword change, sends the ACTION broadcast from the executor. */
    public static synchronized void registerListener(ParamSource params) {
        // The params are replaced on every call, even when the listener already exists, so
        // reportExternalSource uses the latest ones.
        source = params;
        // Only one listener is ever registered, so repeated calls add no duplicates and each
        // change sends one broadcast.
        if (listener != null) {
            return;
        }
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Runnable send = new Runnable() {
                    @Override
                    public void run() {
                        Context context = SdkFacade.getContext();
                        Intent intent = new Intent(ACTION);
                        // setPackage limits delivery to receivers in this app.
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                    }
                };
                // The volatile field is read once, so the null check and the execute call see the
                // same executor even if setExecutor runs in between.
                Executor current = executor;
                if (current != null) {
                    current.execute(send);
                } else {
                    send.run();
                }
            }
        };
        PreferencesFactory.getPreferences(SdkFacade.getContext(), "loki_kws_pref").registerOnSharedPreferenceChangeListener(listener);
    }

    /** After an activation: logs the keyword channel the install came with, if any. */
    public static void reportExternalSource() {
        String channel = getPref("channel", "");
        // An empty or missing channel, or a non-String one rejected by getPref, logs nothing.
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        ParamSource params = source;
        // Before any registerListener call, the product id is logged as empty text.
        EventLogger.log("keyword", "external_source", channel, params != null ? params.getProductId() : "");
    }
}
