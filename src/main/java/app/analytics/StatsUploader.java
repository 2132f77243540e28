/*
 * Sends stats requests from its own handler thread after a 5-second delay that restarts on each
 * call. scheduleUpload builds a StatsRequest and wraps it in a ParcelHolder inside the message
 * Bundle, together with the flush type. The handler passes that Bundle and this uploader to
 * StatsSender. Nothing is sent while the feature flag is off or before the analytics manager has
 * started.
 */
package app.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.lifecycle.AnalyticsManager;
import app.stats.StatsRequest;
import app.stats.StatsRequestImpl;
import app.stats.StatsSender;
import parcel.ParcelHolder;
import app.sdk.FeatureFlags;

public class StatsUploader extends ReportChannel {

    public Handler handler;

    public StatsUploader() {
        HandlerThread handlerThread = new HandlerThread("up_ch");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        createHandler(looper);
    }

    public static StatsUploader create() {
        return new StatsUploader();
    }

    @Override
    public String getChannelName() {
        return "upload_ch";
    }

    @Override
    public String getKeySuffix() {
        // No cache key, because this channel keeps no cache.
        return null;
    }

    @Override
    public int getChannelType() {
        return 0;
    }

    /**
     * A pending message is removed first, so several calls within 5 seconds lead to one dispatch
     * carrying the newest request and flush type.
     */
    public final void scheduleUpload(int flushType) {
        if (!FeatureFlags.ENABLE_ALEX.isEnabled()) {
            return;
        }
        handler.removeMessages(7);
        StatsRequest statsRequest = createRequest();
        ParcelHolder holder = ParcelHolder.of(statsRequest);
        Bundle bundle = new Bundle();
        bundle.putParcelable("b_k_s_d", holder);
        bundle.putInt("b_k_s_f_s", flushType);
        Message msg = handler.obtainMessage();
        msg.what = 7;
        msg.setData(bundle);

        handler.sendMessageDelayed(msg, 5000L);//5 seconds
    }

    public final void createHandler(Looper looper) {
        handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                // Messages that arrive before the manager starts are dropped, not retried.
                if (!AnalyticsManager.getInstance().isStarted()) {
                    return;
                }
                switch (msg.what) {
                    case 7:
                        new StatsSender().dispatch(msg.getData(), StatsUploader.this);
                        break;
                }
            }
        };
    }

    public final StatsRequest createRequest() {
        return new StatsRequestImpl();
    }
}
