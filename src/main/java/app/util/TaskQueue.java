package app.util;

import android.os.Bundle;

import app.event.EventHelper;
import app.lifecycle.AnalyticsManager;
import app.lifecycle.TaskExecutor;

/**
 * Dispatches events on the task executor.
 */
public abstract class TaskQueue {

    public static void enqueueEvent(final String name, final int action, final int eventId, final String event, final String subEvent, final Bundle params, final long value, final boolean immediate, final boolean critical, final int category) {
        if (TaskExecutor.EXECUTOR.getQueue().size() < 1023) {
            TaskExecutor.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    if (!EventHelper.isAllowed(action, params)) {
                        return;
                    }
                    if ("StarkSDK".equals(name) || "HulkSDK".equals(name)) {
                        AnalyticsManager.getInstance().sendVadEvent(name, action, params, eventId, category, value, immediate, critical, event, subEvent);
                    } else {
                        AnalyticsManager.getInstance().sendEvent(name, action, params, eventId, category, value, immediate, critical, event, subEvent);
                    }
                }
            });
        }
    }
}
