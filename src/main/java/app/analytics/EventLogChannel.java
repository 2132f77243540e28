/*
 * Buffers analytics events on a per-channel handler thread, writes them to a cache file and
 * uploads them in batches of 100. Callers post events, counts and triggers from any thread; the
 * handler thread buffers each event and then schedules either an upload 500 ms later or a cache
 * write one second later. An upload merges memory and cache into batches and sends them on
 * TaskExecutor, last batch first. Unsent batches go to failedEvents and are written back to the
 * cache. The same thread runs a heartbeat that adds up elapsed time in CounterSettings.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import analytics.upload.EventBatch;
import analytics.upload.ResponseHandler;
import analytics.upload.UploadRequest;
import app.config.KeywordConfig;
import app.core.SdkFacade;
import app.lifecycle.AnalyticsManager;
import app.lifecycle.TaskExecutor;
import app.metrics2.LocalEventStore;
import app.metrics2.ReflectiveSdkInfo;
import app.metrics2.SdkInitializer;
import app.metrics2.SessionTracker;
import app.metrics2.StatsReporter;
import app.net2.FetchResult;
import app.net2.HttpFetcher;
import app.network.NetworkUtils;
import app.settings.EventTrackerConfig;
import app.util.AppSession;
import app.util.BundleUtils;
import app.util.CacheFiles;
import app.util.CounterSettings;
import app.util.TimeChecks;
import schema.api.event.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EventLogChannel extends ReportChannel {

    /**
     * Time of the last heartbeat tick. It is static, so every EventLogChannel instance shares it,
     * and sendHeartbeat measures from whichever channel scheduled last.
     */
    public static long lastTickMillis;
    /**
     * Events not yet written or uploaded. handleEvent drops the oldest entry once the list holds
     * 1000, so it never exceeds 1000.
     */
    public final List events = Collections.synchronizedList(new ArrayList<Event>());
    /**
     * Batches built by enqueueBatches for the running upload; the upload callback clears the list.
     */
    public final List batches = Collections.synchronizedList(new ArrayList<List<Event>>());
    /**
     * Events from batches that did not upload. Filled on the executor thread and written to the
     * cache on the handler thread by persistFailedEvents.
     */
    public final List failedEvents = Collections.synchronizedList(new ArrayList<Event>());
    public final String eventKey = "b_event_log";
    public final String flushTypeKey = "b_flush_type";
    public final String triggerKey = "b_event_trigger";
    public Handler handler;
    /**
     * Allows one upload at a time. upload sets it before the executor task starts, and the upload
     * callback clears it; while it is set, new events are only buffered.
     */
    public AtomicBoolean uploading = new AtomicBoolean(false);
    public volatile String sessionId;

    /**
     * Each channel gets its own HandlerThread named by getChannelName, so every message below runs
     * serially on that thread. The handler is built here, so the schedule methods work right after
     * construction, and LocalEventStore is started on the same looper.
     */
    public EventLogChannel() {
        HandlerThread handlerThread = new HandlerThread(getChannelName());
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        createHandler(looper);
        LocalEventStore.start(SdkFacade.getContext(), looper);
    }

    /**
     * Stores the tick time first, so sendHeartbeat measures from this point. The gap is picked
     * from the stored total; for example, a total of 3 minutes fails the one-minute check and
     * takes the 60000 ms branch. sendHeartbeat calls back here, so the ticks keep chaining.
     */
    public void scheduleHeartbeat() {
        lastTickMillis = System.currentTimeMillis();
        long totalDuration = CounterSettings.getTotalDuration();

        if (TimeChecks.isUnderOneMinute(totalDuration)) {
            //start heartbeat every 15 seconds
            handler.sendMessageDelayed(handler.obtainMessage(15), 15000L);
        } else if (TimeChecks.isUnderFiveMinutes(totalDuration)) {
            //start hear beat every minute
            handler.sendMessageDelayed(handler.obtainMessage(15), 60000L);
        } else if (TimeChecks.isUnderTwoHours(totalDuration)) {
            //start hear beat every 5 minutes
            handler.sendMessageDelayed(handler.obtainMessage(15), 300000L);
        } else {
            //start hear beat every 20 minutes
            handler.sendMessageDelayed(handler.obtainMessage(15), 1200000L);
        }
    }

    /**
     * Asks LocalEventStore to flush when more than 30 minutes have passed since the last flush
     * time. It also flushes when that time lies in the future, which gives a negative difference
     * because the clock moved back.
     */
    public final void checkClockSkew() {
        long leaping = System.currentTimeMillis() - CounterSettings.getLastFlushTime();
        if (leaping > 1800000L || leaping < 0) {
            LocalEventStore.scheduleFlush();
        }
    }

    /**
     * Removes any pending reset before posting a new one 5 minutes out, so repeated calls keep
     * pushing the reset back.
     */
    public void scheduleSessionReset() {
        handler.removeMessages(5);
        Message msg = handler.obtainMessage();
        msg.what = 5;
        handler.sendMessageDelayed(msg, 300000);
    }

    public void cancelSessionReset() {
        handler.removeMessages(5);
    }

    /**
     * Screen on or network back: flushes the event counters when the clock moved far.
     */
    public void onWake() {
        checkClockSkew();
    }

    /**
     * Debug builds start the heartbeat.
     */
    public void onDebugInit() {
        scheduleHeartbeat();
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Removes a pending write before sending, so failures that arrive within 200 ms are written
     * once. This also moves the write from the executor thread onto the handler thread.
     */
    public final void schedulePersistFailed() {
        Message msg = handler.obtainMessage();
        msg.what = 10;
        handler.removeMessages(10);
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * Clears the buffer only when the cache write reports success, so a failed write keeps the
     * events for a later try.
     */
    public final void persistEvents() {
        boolean result = CacheFiles.writeCache(events, getKeySuffix());
        if (result) {
            events.clear();
        }
    }

    public final void persistFailedEvents() {
        boolean result = CacheFiles.writeCache(failedEvents, getKeySuffix());
        if (result) {
            failedEvents.clear();
        }
    }

    /**
     * Adds the time since the last tick to the stored total only when it is positive and under 30
     * minutes; a longer or negative gap is dropped. Example: a tick 60000 ms ago with a stored
     * total of 120000 ms stores 180000 and reports both values. The next heartbeat is scheduled
     * whether or not the tick counted.
     */
    public final void sendHeartbeat() {
        long now = System.currentTimeMillis();

        long duration = now - lastTickMillis;
        if (duration > 0 && duration < 1800000L) {//30*60*1000
            long storedTotal = CounterSettings.getTotalDuration();
            long thisTotal = duration + storedTotal;
            CounterSettings.setTotalDuration(thisTotal);

            Bundle bundle = new Bundle();
            bundle.putString("action_s", "alive");
            bundle.putString("name_s", "heartbeat");
            // The origin level is added only while the network is available.
            if (SdkFacade.isNetworkAvailable()) {
                bundle.putInt("origin_type_l", KeywordConfig.getLevel());
            }
            bundle.putLong("duration_l", duration);
            bundle.putLong("total_duration_l", thisTotal);
            StatsReporter.getReporter().trackEvent(67301493, bundle);
        }
        scheduleHeartbeat();
    }

    public final void resetSession() {
        SessionTracker.resetSessionFlag();
    }

    // persists the pending events to the cache shortly
    public final void schedulePersist() {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        // Removing the pending message first coalesces bursts of events into one cache write, one
        // second after the last call.
        handler.removeMessages(2);
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Merges the in-memory buffer with the cached events and cuts them into batches of 100, with
     * the last batch holding the rest. Example: 250 events give ceil(2.5) = 3 batches covering
     * indexes 0-99, 100-199 and 200-249. The buffer is then cleared because its events now live in
     * batches.
     */
    public final void enqueueBatches(Bundle data) {
        if (data != null) {
            List<Event> cached = new ArrayList<Event>();
            cached.addAll(events);
            List<Event> fromDisk = CacheFiles.readCache(getKeySuffix());
            cached.addAll(fromDisk);
            double size = (double) cached.size();
            double limit = 100.0;
            int numBatches = Double.valueOf(Math.ceil(size * 1d / limit)).intValue();
            for (int i = 0; i < numBatches; i++) {
                List<Event> batchEvents;
                //get batch from unsent data
                if (i + 1 == numBatches) {
                    batchEvents = new ArrayList<Event>();
                    for (int j = i * 100; j < cached.size(); j++) {
                        batchEvents.add(cached.get(j));
                    }
                } else {
                    batchEvents = new ArrayList<Event>();
                    for (int j = i * 100; j < (i + 1) * 100; j++) {
                        batchEvents.add(cached.get(j));
                    }
                }
                batches.add(batchEvents);
            }
            cached.clear();
            events.clear();
            if (batches != null && batches.size() > 0) {
                // The upload runs on the executor, so this call returns at once.
                upload(batches, AnalyticsManager.getInstance().getConfig(), getChannelType());
            }
        }
    }

    public final void createHandler(Looper looper) {
        handler = new Handler(looper) {

            @Override
            public void handleMessage(Message msg) {
                // 1 event, 2 persist events, 10 persist failed events, 3 upload, 12 count, 11
                // network trigger, 15 heartbeat, 5 session reset.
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
                        AnalyticsManager manager = AnalyticsManager.getInstance();
                        // Before the manager has started, the upload request is dropped and the
                        // events stay in the buffer.
                        if (!manager.isStarted()) {
                            return;
                        }
                        Bundle data = msg.getData();
                        enqueueBatches(data);
                        break;
                    case 12:
                        handleCount(msg.getData());
                        break;
                    case 11:
                        handleNetworkCheck(msg);
                        break;
                    case 15:
                        sendHeartbeat();
                        break;
                    case 5:
                        resetSession();
                        break;
                }
            }
        };
    }

    /**
     * Runs on the handler thread for each posted event. The event is buffered first, so it is kept
     * even while setup is pending or an upload runs. With AUTO flush type and a connection, an
     * upload is scheduled. With AUTO and no connection, or with any other flush type, a cache
     * write is scheduled instead.
     */
    public final void handleEvent(Message msg) {
        Bundle bundle = msg.getData();
        Event event = (Event) bundle.getSerializable(eventKey);
        int flushType = msg.getData().getInt(flushTypeKey);
        if (event != null) {
            if (events.size() >= 1000) {
                events.remove(0);
            }
            events.add(event);
        }
        // While initialisation is pending or no manager exists, events only pile up in memory.
        if (SdkInitializer.isInitPending("event log") || AnalyticsManager.getInstance() == null) {
            return;
        }
        if (flushType == EventTrackerConfig.FlushType.AUTO.ordinal()) {
            if (uploading.get()) {
                return;
            }
            boolean connected = NetworkUtils.isNetworkConnected(SdkFacade.getContext());
            if (connected) {
                scheduleAutoUpload("dot");
                return;
            }
        } else {
            if (uploading.get()) {
                return;
            }
        }
        schedulePersist();
    }

    /**
     * Can be called from any thread. The event travels in the message Bundle as a Serializable and
     * is buffered later on the handler thread.
     */
    public final void postEvent(Event event, int flushType) {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putSerializable(eventKey, event);
        bundle.putInt(flushTypeKey, flushType);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The count is recorded by LocalEventStore on the handler thread, keeping it in order with the
     * posted events.
     */
    public final void postCount(String key) {
        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("b_k_e_n", key);
        message.what = 12;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Keeps only the newest trigger: a pending trigger message is removed before the new one is
     * sent after delay ms.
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

    public final void handleCount(Bundle bundle) {
        LocalEventStore.recordCount(bundle.getString("b_k_e_n"));
    }

    /**
     * Does nothing while an upload runs. With a connection it schedules an upload carrying the
     * trigger; without one it writes the buffer to the cache.
     */
    public final void handleNetworkCheck(Message msg) {
        if (!uploading.get()) {
            boolean connected = NetworkUtils.isNetworkConnected(SdkFacade.getContext());
            if (connected) {
                Bundle data = msg.getData();
                scheduleAutoUpload(data.getString(triggerKey));
            } else {
                schedulePersist();
            }
        }
    }

    /**
     * Any pending upload message is removed, so the upload starts 500 ms after the last request.
     */
    public final void scheduleAutoUpload(String where) {
        handler.removeMessages(3);
        Message msg = handler.obtainMessage();
        msg.what = 3;
        handler.sendMessageDelayed(msg, 500);
    }

    /**
     * code is the FetchResult kind, where 0 means success; position is the batch index where the
     * chain stopped.
     */
    public interface UploadCallback {
        void onResult(int code, int position);
    }

    /**
     * Reports the URL, outcome and elapsed milliseconds of one request to StatsReporter.
     */
    public final void reportRequest(String url, String status, long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "event_request");
        bundle.putLong("duration_l", duration);
        bundle.putString("status_s", status);
        bundle.putString("url_s", url);
        StatsReporter.getReporter().trackEvent(84058485, bundle);
    }

    /**
     * Sends the batch at position synchronously on the executor thread, then recurses to position
     * - 1, so batches go from the last index down to 0. The first failure stops the chain and
     * reports its code and position. Reaching index 0 reports success.
     */
    public final void uploadBatch(final List batches, final int position, final ReflectiveSdkInfo config, final int channelType, final UploadCallback callback) {
        List perBatch = (List<Event>) batches.get(position);
        if (perBatch != null && perBatch.size() > 0) {
            long startMillis = 0;
            // Timing is taken only in debug mode, on channel type 0, while the counter is below 3.
            // Each report increments the counter, so reports stop once it reaches 3.
            if (SdkFacade.isDebugMode() && getChannelType() == 0 && CounterSettings.getCounterValue() < 3) {
                startMillis = System.currentTimeMillis();
            }
            EventBatch eventBatch = new EventBatch(perBatch, null, AppSession.createToken(SdkFacade.getContext()), 0);
            Context context = SdkFacade.getContext();
            UploadRequest request = new UploadRequest(context, config, eventBatch, channelType);
            HttpFetcher httpFetcher = new HttpFetcher(context, request, new ResponseHandler(context, eventBatch), false, null, "alex");
            FetchResult fetchResult = httpFetcher.executeSync();
            boolean success = fetchResult.kind == 0;
            BundleUtils.logResult(fetchResult.kind, request.getUrl());
            if (!success) {
                if (SdkFacade.isDebugMode() && getChannelType() == 0 && CounterSettings.getCounterValue() < 3) {
                    long end = System.currentTimeMillis();
                    long duration = end - startMillis;
                    reportRequest(request.getUrl(), "fail", duration);
                    CounterSettings.incrementCounter();
                }
                Bundle bundle = new Bundle();
                bundle.putInt("result_code_l", fetchResult.kind);
                StatsReporter.reportErrorWithBundle(5, bundle);
                // On failure, batches 0 through position are still unsent, including this one.
                callback.onResult(fetchResult.kind, position);
                return;
            }
            if (SdkFacade.isDebugMode() && getChannelType() == 0 && CounterSettings.getCounterValue() < 3) {
                long end = System.currentTimeMillis();
                long duration = end - startMillis;
                reportRequest(request.getUrl(), "success", duration);
                CounterSettings.incrementCounter();
            }
            if (position > 0) {
                uploadBatch(batches, position - 1, config, channelType, callback);
            } else {
                callback.onResult(fetchResult.kind, position);
            }
        }
    }

    /**
     * Refuses a second concurrent upload with error code 32. Otherwise it marks the channel as
     * uploading and walks the batches on TaskExecutor, starting from the last index.
     */
    public void upload(final List batches, final ReflectiveSdkInfo config, final int channelType) {
        if (uploading.get()) {
            StatsReporter.reportErrorCode(32);
            return;
        }
        uploading.set(true);
        TaskExecutor.EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                uploadBatch(batches, batches.size() - 1, config, channelType, new UploadCallback() {

                    @Override
                    public void onResult(int code, int position) {
                        if (code == 0) {
                            batches.clear();
                            uploading.set(false);
                        } else {
                            // Batches above position were already sent, so only indexes 0 through
                            // position are kept. Example: with 3 batches and a failure at index 1,
                            // batches 0 and 1 move to failedEvents and batch 2 counts as sent.
                            for (int i = 0; i <= position; i++) {
                                failedEvents.addAll((Collection) batches.get(i));
                            }
                            batches.clear();
                            // uploading is cleared before the write is scheduled, so new events
                            // can start uploads again.
                            uploading.set(false);
                            schedulePersistFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the runnable on this channel's handler thread, in order with its messages.
     */
    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
