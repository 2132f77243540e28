/*
 * Reads the parcelled rule and the flush type from the bundle and asks the rule whether an upload
 * is due. The rule gets the time since the last success and the network type code. When it is due,
 * the manager's collected bundles and config go to UploadTrigger, and only a callback result of 0
 * moves lastUploadTime forward.
 */
package app.stats;

import android.os.Bundle;

import analytics.upload.UploadTrigger;
import app.analytics.StatsUploader;
import app.core.SdkFacade;
import app.lifecycle.AnalyticsManager;
import app.network.NetworkUtils;
import parcel.ParcelHolder;

/**
 * Runs a scheduled stats upload: when its rule says it is due, the merged extras of the listeners
 * and bundle callbacks go up through UploadTrigger.
 */
public class StatsSender {
    /**
     * Shared by all instances. It starts at 0, so the first gap is the whole epoch time and the
     * hourly check passes.
     */
    public static volatile long lastUploadTime;

    public void dispatch(Bundle data, StatsUploader uploader) {
        ParcelHolder holder = data.getParcelable("b_k_s_d");
        int flushType = data.getInt("b_k_s_f_s");
        if (holder == null) {
            return;
        }
        // Taken before the upload, so a success records the time the upload started, not when it
        // finished.
        final long now = System.currentTimeMillis();
        if (!holder.isReady(now - lastUploadTime, flushType,
                NetworkUtils.getNetworkTypeCode(SdkFacade.getContext()))) {
            return;
        }
        AnalyticsManager manager = AnalyticsManager.getInstance();
        UploadTrigger.triggerUpload(manager.collectBundles(), manager.getConfig(), new UploadTrigger.ResultCallback() {
            @Override
            public void onResult(int kind) {
                if (kind == 0) {
                    lastUploadTime = now;
                }
            }
        });
    }
}
