/*
 * Schedules one event on TaskExecutor.EXECUTOR; on the worker thread the event is filtered through
 * EventHelper.isAllowed and routed by name to one of two AnalyticsManager send methods with the
 * same arguments.
 */
package app.util;

import android.os.Bundle;

import app.event.EventHelper;
import app.lifecycle.AnalyticsManager;
import app.lifecycle.TaskExecutor;

/**
 * Dispatches events on the task executor.
 */
public abstract class TaskQueue {

    public static void enqueueEvent(final String name, final int eventId, final int sessionEpoch, final String sessionTag, final String moduleTag, final Bundle params, final long timestamp, final boolean isRealtime, final boolean isVad, final int flushType) {
        // When 1023 or more tasks are already waiting, the event is dropped without notice, which
        // caps how far the queue can grow.
        if (TaskExecutor.EXECUTOR.getQueue().size() < 1023) {
            TaskExecutor.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // The filter runs on the executor thread, so its cost is not paid by the
                    // caller.
                    if (!EventHelper.isAllowed(eventId, params)) {
                        return;
                    }
                    // Only these two names take the sendVadEvent path; every other name goes to
                    // sendEvent.
                    if ("StarkSDK".equals(name) || "HulkSDK".equals(name)) {
                        AnalyticsManager.getInstance().sendVadEvent(name, eventId, params, sessionEpoch, flushType, timestamp, isRealtime, isVad, sessionTag, moduleTag);
                    } else {
                        AnalyticsManager.getInstance().sendEvent(name, eventId, params, sessionEpoch, flushType, timestamp, isRealtime, isVad, sessionTag, moduleTag);
                    }
                }
            });
        }
    }
}
