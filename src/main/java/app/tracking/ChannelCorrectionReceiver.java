/*
 * Compares a channel saved in KeywordConfig preferences with the SDK's current name and, when they
 * differ, logs the correction and saves the new channel. register hooks the receiver to
 * KeywordConfig.ACTION once and runs one check immediately. Each later broadcast reruns the check
 * on the background executor.
 */
package app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import app.config.KeywordConfig;
import app.core.SdkFacade;
import app.core3.ChannelReader;
import app.core3.PrefStore;
import logging.EventLogger;
import bolts.Task;

/**
 * 渠道纠错接收器
 */
public class ChannelCorrectionReceiver extends BroadcastReceiver implements Runnable {
    /**
     * Stays -1 until registered; register sets it to 0, and each detected mismatch adds one.
     */
    public static int correctionCount = -1;

    public static void register() {
        if (correctionCount != -1) {
            // Already registered
            return;
        }
        correctionCount = 0;
        ChannelCorrectionReceiver handler = new ChannelCorrectionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(KeywordConfig.ACTION);
        // Android 13+ takes the export flag (required from 14 with target 34); older ones have none.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            SdkFacade.getContext().registerReceiver(handler, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            SdkFacade.getContext().registerReceiver(handler, filter);
        }
        handler.run();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        // The check reads preferences and writes storage, so it is moved off the main thread that
        // delivers these broadcasts.
        Task.BACKGROUND_EXECUTOR.execute(this);
    }

    @Override
    public void run() {
        String channel = KeywordConfig.getPref("channel", "");
        String current = SdkFacade.getSdkName();
        // An empty saved channel, or one equal to the current name, means no correction.
        if (!TextUtils.isEmpty(channel) && !channel.equals(current)) {
            ++correctionCount;
            // 上报校正差异
            EventLogger.log("correction", "update_ctl", ChannelReader.getChannel(SdkFacade.getContext()), current, channel);
            // 保存新渠道
            PrefStore.saveChannel(channel);
        }
    }

}
