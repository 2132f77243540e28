package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.Executor;

import app.core.SdkFacade;
import device.params.ParamSource;
import logging.EventLogger;

/**
 * The keyword settings the keyword sync stores in "loki_kws_pref" (StartTask.saveResult), and the
 * broadcast actions around them. EMPTY_STRING is the "keywords changed" broadcast StartTask sends
 * and ChannelCorrectionReceiver listens for.
 */
public abstract class KeywordConfig {
    public static final String EMPTY_STRING = "";
    public static final String ACTION = EMPTY_STRING;
    public static final String KEYWORD_DELAY = EMPTY_STRING;
    public static final String PREFS_NAME = "loki_kws_pref";

    public static volatile Executor executor;
    public static volatile ParamSource source;
    public static SharedPreferences.OnSharedPreferenceChangeListener listener;

    public static SharedPreferences prefs() {
        return SdkFacade.getContext2().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** All stored keywords; null when none are stored. */
    public static Map<String, ?> getPrefs() {
        Map<String, ?> all = prefs().getAll();
        return all == null || all.isEmpty() ? null : all;
    }

    public static String getPref(String key, String defaultValue) {
        try {
            return prefs().getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /** The install origin: 1 when the keywords carry a channel, else 0 (organic). */
    public static int getLevel() {
        return TextUtils.isEmpty(getPref("channel", "")) ? 0 : 1;
    }

    public static void setExecutor(Executor value) {
        executor = value;
    }

    /** Keeps the params and, on each keyword change, sends the EMPTY_STRING broadcast from the executor. */
    public static synchronized void registerListener(ParamSource params) {
        source = params;
        if (listener != null) {
            return;
        }
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Runnable send = new Runnable() {
                    @Override
                    public void run() {
                        Context context = SdkFacade.getContext2();
                        android.content.Intent intent = new android.content.Intent(EMPTY_STRING);
                        intent.setPackage(context.getPackageName());
                        context.sendBroadcast(intent);
                    }
                };
                Executor current = executor;
                if (current != null) {
                    current.execute(send);
                } else {
                    send.run();
                }
            }
        };
        prefs().registerOnSharedPreferenceChangeListener(listener);
    }

    /** After an activation: logs the keyword channel the install came with, if any. */
    public static void reportExternalSource() {
        final String channel = getPref("channel", "");
        if (TextUtils.isEmpty(channel)) {
            return;
        }
        ParamSource params = source;
        EventLogger.log("keyword", "external_source", channel, params != null ? params.getProductId() : "");
    }
}
