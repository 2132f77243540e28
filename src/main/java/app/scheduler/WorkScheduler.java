/*
 * Singleton that runs StartTask fetches one at a time and decides when JobQueue receives the next
 * one. initialize moves INVALID to INIT_ING and runs runInitialization on the executor, which sets
 * IDLE and then either replays a request that arrived too early or schedules the remainder of the
 * last stored delay. postJob moves IDLE to RUNNING, and the job's continuation sets IDLE again and
 * schedules the next run. After a failed fetch the delay comes from the retry list; otherwise it
 * comes from a comma separated rule whose position is stored as n_time_index and whose delays are
 * clamped between 1 s and 12 h.
 */
package app.scheduler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import androidx.work.Data;

import app.config.ConfigInfo;
import app.core.SdkFacade;
import app.prefs.PrefUtils;
import app.tracking.Analytics;
import bolts.Continuation;
import bolts.Task;
import org.adoto.xut.core.JobQueue;

public final class WorkScheduler {

    public static final long[] DEFAULT_SCHEDULE = {};
    public static final long[] FAST_SCHEDULE = {};

    public static final WorkScheduler INSTANCE = new WorkScheduler();

    public ConfigInfo config;
    /**
     * Set by postJob before initialization finishes; runInitialization reads it under the same
     * lock to decide whether to fetch at once.
     */
    public boolean pendingRetry = false;
    // Retry delays in seconds
    public final int[] retryDelays = {120, 300, 600};
    /**
     * Position in retryDelays for the next failure, advanced by nextRetryDelay and reset to 0 when
     * the list runs out or the stored rule is used.
     */
    public int retryIndex = 0;

    public ExecutorService executor = Task.BACKGROUND_EXECUTOR;

    // Volatile: the job's end sets it outside the lock, on the executor's thread.
    public volatile State state = State.INVALID;

    public static WorkScheduler getInstance() {
        return INSTANCE;
    }

    public ConfigInfo getConfig() {
        return config;
    }

    public void postJob(final String source, Data request) {
        // An external request within an hour of the last start makes the stored rule start again
        // from its first delay.
        if (!TextUtils.isEmpty(source) && source.equals("from_external") && isRecentlyPosted()) {
            PrefUtils.putInt(SdkFacade.getContext(),
                    "loki_zc_pref",
                    "n_time_index",
                    0);
        }

        synchronized (this) {
            // Not initialized yet: remember the request and run it after initialization
            if (State.INVALID == state || State.INIT_ING == state) {
                pendingRetry = true;
                return;
            } else if (State.RUNNING == state) {
                return;
            } else {
                state = State.RUNNING;
            }
        }

        Task.call(new StartTask(request), executor)
                .continueWith(new Continuation<Boolean, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<Boolean> task) {
                        // The retry list is used only when the fetch returned false; a successful
                        // run is labelled from_retry_job, and a failed one keeps the caller's
                        // source.
                        state = State.IDLE;
                        scheduleJob(
                                !task.getResult(),
                                0L,
                                task.getResult() ? "from_retry_job" : source);
                        return null;
                    }
                }, executor);
    }

    public void setExecutor(ExecutorService executor) {
        if (executor != null && !executor.isShutdown()) this.executor = executor;
    }

    public void initialize(ConfigInfo config) {
        synchronized (this) {
            // Only the first call proceeds; later calls, including those during INIT_ING, return
            // without touching config.
            if (State.INVALID != state) {
                return;
            }
            state = State.INIT_ING;
        }

        this.config = config;

        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                runInitialization();
                return null;
            }
        }, executor);
    }

    public final void scheduleJob(boolean useRetryStrategy, long targetTimeMs, String source) {
        // Nothing is logged or queued unless SdkFacade.isFirstRun() returns true.
        if (!SdkFacade.isFirstRun()) {
            return;
        }

        long targetTime;
        // A positive targetTimeMs, such as the remainder computed by runInitialization, is used as
        // is; zero or less is resolved by nextDelay.
        if (targetTimeMs > 0) {
            targetTime = targetTimeMs;
        } else {
            targetTime = nextDelay(useRetryStrategy);
        }

        Bundle evt = new Bundle();
        evt.putString("name_s", "eSetJob");
        evt.putLong("schedule_time_l", targetTime);
        evt.putString("from_source_s", source);
        Analytics.Tracker.log(evt);

        // The Data handed to JobQueue carries the same schedule_time_l and from_source_s keys that
        // StartTask reads from its request.
        JobQueue.schedule(new Data.Builder()
                        .putLong("schedule_time_l",
                                targetTime)
                        .putString("from_source_s",
                                source)
                        .build(),
                targetTime);
    }

    // Tries the retry list first, then falls back to the stored delay rule
    public final long nextDelay(boolean useRetryStrategy) {
        long delay = -1;
        // Example: after three failures in a row, the fourth call gets -1000 from nextRetryDelay
        // and falls through to the stored rule.
        if (useRetryStrategy) {
            delay = nextRetryDelay();
            if (delay > 0) {
                return delay;
            }
        }
        delay = nextStoredDelay();
        // Reset the retry position after falling back to the stored rule
        retryIndex = 0;
        return delay;
    }

    // Next delay from the retry list, negative once the list is exhausted
    public final long nextRetryDelay() {
        long delay = -1;
        if (retryIndex >= retryDelays.length) {
            // All retries used: reset so the next round starts over
            retryIndex = 0;
        } else {
            delay = retryDelays[retryIndex++];
        }
        // Example: successive calls return 120000, 300000 and 600000 ms, then -1000 with
        // retryIndex back at 0.
        return delay * 1000;
    }

    public final boolean isRecentlyPosted() {
        long lastStartTime = SdkFacade.getLastStartTime();
        long now = System.currentTimeMillis();
        long delta = now - lastStartTime;
        // A last start time in the future gives a negative delta and does not count as recent.
        if (delta >= 0 && delta <= 3600000) { // Within an hour
            return true;
        }
        return false;
    }

    // Parses a comma separated list of delays in seconds
    public final long[] parseDelays(String newDelays) {
        // Each piece is trimmed and read as seconds; if any piece fails to parse, such as in "60,
        // x", the whole result is null.
        String[] separateDelays = newDelays.split(",");
        long[] delays = null;
        if (separateDelays.length > 0) {
            delays = new long[separateDelays.length];
            for (int i = 0; i < separateDelays.length; ++i) {
                try {
                    delays[i] = Integer.parseInt(separateDelays[i].trim());
                } catch (NumberFormatException e) {
                    // Parse error
                    return null;
                }
            }
        }
        return delays;
    }

    // Default value for the stored delay rule
    public final String getTokenKey() {
        String tokenKey;
        if (SdkFacade.isNetworkAvailable()) {
            tokenKey = "";
        } else {
            tokenKey = "";
        }
        return tokenKey;
    }

    public final long[] getDefaultSchedule() {
        // Picks one of the two fallback arrays by SdkFacade.isNetworkAvailable(); nextStoredDelay
        // uses it only when the stored rule yields no delays.
        if (SdkFacade.isNetworkAvailable()) {
            return DEFAULT_SCHEDULE;
        } else {
            return FAST_SCHEDULE;
        }
    }

    // Uses the configured delay rule as the basis for scheduling
    public final long nextStoredDelay() {
        Context context = SdkFacade.getContext();
        long delay = 0;
        Bundle evt = new Bundle();

        String delays = SdkFacade.getConfig("", "");
        String oldDelays = PrefUtils.getString(SdkFacade.getContext(),
                "loki_zc_pref", "n_inv_sta_tag", getTokenKey());

        // Determine if the delay rule is changed
        if (!TextUtils.isEmpty(delays) && !delays.equals(oldDelays) && parseDelays(delays) != null) {
            // Changed: use the new rule and start from its beginning
            oldDelays = delays;
            // A new rule restarts at index 0, and the rule itself is saved as n_inv_sta_tag
            // together with the rest of evt at the end.
            PrefUtils.putInt(context, "loki_zc_pref", "n_time_index", 0);
            evt.putString("n_inv_sta_tag", delays);
        }

        long[] parseDelays = parseDelays(oldDelays);
        if (parseDelays == null || parseDelays.length <= 0) {
            parseDelays = getDefaultSchedule();
        }
        int index = PrefUtils.getInt(context,
                "loki_zc_pref", "n_time_index", 0);
        boolean indexUpdated = false;

        if (index < 0) {
            // Negative index: use the first delay and store index 0
            index = 0;
            delay = parseDelays[index] * 1000;
            indexUpdated = true;
        } else if (index < parseDelays.length) {
            delay = parseDelays[index] * 1000;
            indexUpdated = true;
            index += 1;
        } else if (index <= parseDelays.length) {
            if (index == parseDelays.length) {
                // Repeat the last delay without changing the stored index
                indexUpdated = false;
                index = parseDelays.length - 1;
                delay = parseDelays[index] * 1000;
            }
        } else {
            // Index past the end: use the last delay
            index = parseDelays.length - 1;
            delay = parseDelays[index] * 1000;
            indexUpdated = true;
            index += 1;
        }
        if (indexUpdated) {
            evt.putInt("n_time_index", index);
        }

        // Clamped to 1000..43200000 ms, so an entry of 0 becomes 1 s and 86400 becomes 12 h.
        if (delay > 43200000) {
            // 12h
            delay = 43200000;
        } else if (delay < 1000) {
            // 1s
            delay = 1000;
        }

        // These two values let runInitialization work out how much of this delay is left after a
        // restart.
        evt.putLong("n_last_post_timestamp", System.currentTimeMillis());
        evt.putLong("n_last_schedule_time", delay);
        PrefUtils.putAll(context, "loki_zc_pref", evt);
        return delay;
    }


    public final void runInitialization() {
        String delays = SdkFacade.getConfig("", "");
        long last = 0;
        long lastSchedule = 0;
        Context context = SdkFacade.getContext();
        Bundle evt = new Bundle();

        String oldDelays = PrefUtils.getString(SdkFacade.getContext(),
                "loki_zc_pref", "n_inv_sta_tag", getTokenKey());
        boolean delayRuleChanged = !TextUtils.isEmpty(delays) && !delays.equals(oldDelays);

        // A changed rule discards the stored timing, so targetTime is 0 and scheduleJob lets
        // nextStoredDelay adopt the new rule.
        if (delayRuleChanged) {
            last = 0;
        } else {
            lastSchedule = PrefUtils.getLong(context,
                    "loki_zc_pref", "n_last_schedule_time", 0);
            last = PrefUtils.getLong(context,
                    "loki_zc_pref", "n_last_post_timestamp", 0);
        }
        evt.putLong("schedule_time_l", lastSchedule);

        long targetTime;
        // Example: a 600000 ms delay posted 200000 ms ago leaves 400000 ms; if 600000 ms or more
        // have passed, or the clock went backwards, the result is 1000 ms.
        if (lastSchedule <= 0 || last <= 0) {
            targetTime = 0;
        } else {
            long gap = System.currentTimeMillis() - last;
            if (gap <= 0 || gap >= lastSchedule) {
                targetTime = 1000;
            } else {
                targetTime = lastSchedule - gap;
                if (targetTime > 43200000) {
                    // 12h
                    targetTime = 43200000;
                } else if (targetTime < 1000) {
                    // 1s
                    targetTime = 1000;
                }
            }
        }

        boolean hasPendingRetry = false;
        // IDLE must be set before the replay below, or postJob would only set pendingRetry again.
        synchronized (this) {
            state = State.IDLE;
            hasPendingRetry = pendingRetry;
        }

        Map<String, String> info = new HashMap<String, String>();
        info.put("WorkState", "" + state);
        info.put("AllowDirectCall", "" + hasPendingRetry);
        evt.putString("text_s", info.toString());
        evt.putString("name_s", "eInit");
        Analytics.Tracker.log(evt);
        // The replay fetches at once with from_external in its Data; otherwise targetTime 0 makes
        // scheduleJob call nextDelay without using the retry list.
        if (hasPendingRetry) {
            postJob(
                    "from_init",
                    new Data.Builder()
                            .putLong("schedule_time_l",
                                    0)
                            .putString("from_source_s",
                                    "from_external")
                            .build());
        } else {
            scheduleJob(false, targetTime,
                    "from_init");
        }

    }

    // Lifecycle of the scheduler
    public enum State {
        /**
         * INVALID until initialize, INIT_ING until runInitialization takes the lock, then IDLE and
         * RUNNING alternate around each fetch.
         */
        INVALID, INIT_ING, IDLE, RUNNING
    }
}
