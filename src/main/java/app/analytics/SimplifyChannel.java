/*
 * Buffers SimplifyEvent records on a per-channel handler thread and uploads them in batches of 100
 * with SimplifyUploadRequest, tagged with the subclass's SDK name. Each posted event is buffered.
 * An upload is then scheduled 500 ms later when a connection exists; otherwise a legacy cache
 * write runs one second later. flushBatches merges memory and cache into batches and hands them to
 * upload, which sends them on TaskExecutor from the last index down. Unsent batches go to
 * failedEvents and are written back to the legacy cache on the handler thread.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.analytics.upload.SimplifyResponseHandler;
import app.analytics.upload.SimplifyUploadRequest;
import app.core.SdkFacade;
import app.lifecycle.AnalyticsManager;
import app.lifecycle.TaskExecutor;
import app.metrics2.ReflectiveSdkInfo;
import app.metrics2.SdkInitializer;
import app.metrics2.StatsReporter;
import app.net2.FetchResult;
import app.net2.HttpFetcher;
import app.network.NetworkUtils;
import app.util.BundleUtils;
import app.util.CacheFiles;
import app.events.SimplifyEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SimplifyChannel extends ReportChannel {
    /**
     * Unsent events. handleEvent removes the oldest entry once the size passes 800, so the list
     * holds at most 801.
     */
    public final List events = Collections.synchronizedList(new ArrayList<SimplifyEvent>());
    public final List batches = Collections.synchronizedList(new ArrayList<List<SimplifyEvent>>());
    public final List failedEvents = Collections.synchronizedList(new ArrayList<SimplifyEvent>());
    public final String dataKey = "b_simplify_data";
    public final String triggerKey = "b_simplify_trigger";
    public Handler handler;
    /**
     * Allows one upload at a time; it is set in upload and cleared in the upload callback.
     */
    public final AtomicBoolean uploading = new AtomicBoolean(false);

    public abstract String getSdkName();

    /**
     * Each channel runs its messages on its own HandlerThread named by getChannelName. The handler
     * is created here, so the schedule methods can be used right after construction.
     */
    public SimplifyChannel() {
        HandlerThread handlerThread = new HandlerThread(getChannelName());
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        createHandler(looper);
    }

    public final void createHandler(Looper looper) {
        handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                // Message codes: 1 buffers an event, 2 writes the buffer, 10 writes failed events,
                // 3 builds batches and uploads, 11 handles a trigger.
                switch (msg.what) {
                    case 1:
                        handleEvent(msg);
                        break;
                    case 2:
                        persistEvents();
                        break;
                    case 10:
                        persistFailedEvents();
                        break;
                    case 3:
                        flushBatches();
                        break;
                    case 11:
                        handleTrigger(msg);
                        break;
                }
            }
        };
    }

    /**
     * There is no flush type here: with a connection an upload is always scheduled. The event is
     * buffered before the init, manager and uploading checks, so it is kept in every case.
     */
    public final void handleEvent(Message msg) {
        Bundle bundle = msg.getData();
        SimplifyEvent event = (SimplifyEvent) bundle.getSerializable(dataKey);
        if (event != null) {
            if (events.size() > 800) {
                events.remove(0);
            }
            events.add(event);
        }
        if (SdkInitializer.isInitPending("simplify log") || AnalyticsManager.getInstance() == null) {
            return;
        }
        if (uploading.get()) {
            return;
        }
        boolean connected = NetworkUtils.isNetworkConnected(SdkFacade.getContext());
        if (connected) {
            scheduleAutoUpload("dot");
        } else {
            schedulePersist();
        }
    }

    public final void scheduleAutoUpload(String where) {
        // A pending upload message is replaced, so the upload runs 500 ms after the last request.
        handler.removeMessages(3);
        Message msg = handler.obtainMessage();
        msg.what = 3;
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * Buffers the event on the handler thread, like EventLogChannel.postEvent.
     */
    public final void postEvent(SimplifyEvent event) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putSerializable(dataKey, event);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Keeps only the newest trigger, delivered after delay ms.
     */
    public void scheduleTrigger(String trigger, long delay) {
        Message msg = handler.obtainMessage();
        msg.what = 11;
        handler.removeMessages(11);
        Bundle data = new Bundle();
        data.putString(triggerKey, trigger);
        msg.setData(data);
        handler.sendMessageDelayed(msg, delay);
    }

    public interface SimplifyUploadCallback {
        void onResult(int code, int position);
    }

    /**
     * Makes a synchronous request for the batch at position, then recurses toward index 0. The
     * first failure reports error 4 with the result code and stops the chain.
     */
    public final void uploadBatch(final List batches, final int position, final ReflectiveSdkInfo config, final int channelType, final SimplifyUploadCallback callback) {
        List perBatch = (List<SimplifyEvent>) batches.get(position);
        if (perBatch != null && perBatch.size() > 0) {
            Context context = SdkFacade.getContext();
            SimplifyUploadRequest request = new SimplifyUploadRequest(perBatch, getSdkName(), "", 1, config);
            HttpFetcher httpFetcher = new HttpFetcher(context, request, new SimplifyResponseHandler(), false, null, "alex");
            FetchResult fetchResult = httpFetcher.executeSync();
            boolean success = fetchResult.kind == 0;
            BundleUtils.logResult(fetchResult.kind, request.getUrl());
            if (!success) {
                Bundle bundle = new Bundle();
                bundle.putInt("result_code_l", fetchResult.kind);
                StatsReporter.reportErrorWithBundle(4, bundle);
                callback.onResult(fetchResult.kind, position);
                return;
            }
            if (position > 0) {
                uploadBatch(batches, position - 1, config, channelType, callback);
            } else {
                callback.onResult(fetchResult.kind, position);
            }
        }
    }

    /**
     * Refuses with error code 33 when an upload is already running. The callback keeps batches 0
     * through the failed position, which are unsent because higher indexes went first, and
     * schedules their write to the legacy cache.
     */
    public void upload(final List pending, final ReflectiveSdkInfo config, final int channelType) {
        if (uploading.get()) {
            StatsReporter.reportErrorCode(33);
            return;
        }
        uploading.set(true);
        TaskExecutor.EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                uploadBatch(pending, pending.size() - 1, config, channelType, new SimplifyUploadCallback() {

                    @Override
                    public void onResult(int code, int position) {
                        if (code == 0) {
                            pending.clear();
                            uploading.set(false);
                        } else {
                            // Example: with 3 batches, a failure at index 2 keeps all three, while
                            // a failure at index 0 keeps only batch 0.
                            for (int i = 0; i <= position; i++) {
                                failedEvents.addAll((Collection) pending.get(i));
                            }
                            pending.clear();
                            uploading.set(false);
                            schedulePersistFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Does nothing while uploading, and a null trigger schedules nothing. Without a connection,
     * the buffer is written to the cache instead.
     */
    public final void handleTrigger(Message msg) {
        if (uploading.get()) {
            return;
        }
        boolean connected = NetworkUtils.isNetworkConnected(SdkFacade.getContext());
        if (connected) {
            Bundle data = msg.getData();
            String trigger = data.getString(triggerKey);
            if (trigger != null) {
                scheduleAutoUpload(trigger);
            }
        } else {
            schedulePersist();
        }
    }

    // persists the pending events to the cache shortly
    public final void schedulePersist() {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        // Removing the pending message first means a burst of events leads to one write, one
        // second after the last call.
        handler.removeMessages(2);
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * The buffer is cleared only after a successful write, so a failed write keeps the events.
     */
    public final void persistEvents() {
        boolean result = CacheFiles.writeLegacyCache(events, getKeySuffix());
        if (result) {
            events.clear();
        }
    }

    /**
     * Runs on the handler thread. Example: 230 events in memory and cache give ceil(2.3) = 3
     * batches of 100, 100 and 30, with the last-batch branch taking everything left. The buffer is
     * cleared because its events are now in batches.
     */
    public final void flushBatches() {
        List<SimplifyEvent> cached = new ArrayList<SimplifyEvent>();
        cached.addAll(events);
        List<SimplifyEvent> fromDisk = CacheFiles.readLegacyCache(getKeySuffix());
        cached.addAll(fromDisk);
        double size = (double) cached.size();
        double limit = 100.0;
        int numBatches = Double.valueOf(Math.ceil(size * 1d / limit)).intValue();
        for (int i = 0; i < numBatches; i++) {
            List<SimplifyEvent> batchEvents;
            //get batch from unsent data
            if (i + 1 == numBatches) {
                batchEvents = new ArrayList<SimplifyEvent>();
                for (int j = i * 100; j < cached.size(); j++) {
                    batchEvents.add(cached.get(j));
                }
            } else {
                batchEvents = new ArrayList<SimplifyEvent>();
                for (int j = i * 100; j < (i + 1) * 100; j++) {
                    batchEvents.add(cached.get(j));
                }
            }
            batches.add(batchEvents);
        }
        cached.clear();
        events.clear();
        if (batches != null && batches.size() > 0) {
            upload(batches, AnalyticsManager.getInstance().getConfig(), getChannelType());
        }
    }

    /**
     * Called from the executor thread; it moves the failed-event write onto the handler thread and
     * replaces any write still pending within 200 ms.
     */
    public final void schedulePersistFailed() {
        Message msg = handler.obtainMessage();
        msg.what = 10;
        handler.removeMessages(10);
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * Clears failedEvents only when the legacy cache write succeeds.
     */
    public final void persistFailedEvents() {
        boolean result = CacheFiles.writeLegacyCache(failedEvents, getKeySuffix());
        if (result) {
            failedEvents.clear();
        }
    }
}
