/*
 * Process-wide bookkeeping of trigger sources, shared through INSTANCE. Every method is
 * synchronized on that instance, so begin, finish, record and the getters are atomic with respect
 * to each other.
 */
package app.event;

import java.util.HashMap;
import java.util.Map;

/**
 * Per trigger source: when its report began, how many ended well or failed, and the channel name
 * the last reply gave.
 */
public final class EventRecorder {
    public static final EventRecorder INSTANCE = new EventRecorder();

    public final Map<String, Long> started = new HashMap<>();
    public final Map<String, Integer> successes = new HashMap<>();
    public final Map<String, Integer> failures = new HashMap<>();
    public final Map<String, String> channels = new HashMap<>();

    public static EventRecorder getInstance() {
        return INSTANCE;
    }

    public synchronized void begin(String source) {
        // A new begin for the same source overwrites the earlier start time.
        started.put(source, System.currentTimeMillis());
    }

    public synchronized void finish(String source, boolean success) {
        Map<String, Integer> counts = success ? successes : failures;
        Integer count = counts.get(source);
        // Starts at 1 on the first call; three finish(s, false) calls leave failures at 3.
        counts.put(source, count == null ? 1 : count + 1);
    }

    public synchronized void record(String source, String channelName) {
        channels.put(source, channelName);
    }

    public synchronized int getSuccesses(String source) {
        Integer count = successes.get(source);
        // A source that never finished reports 0 rather than null.
        return count == null ? 0 : count;
    }

    public synchronized int getFailures(String source) {
        Integer count = failures.get(source);
        return count == null ? 0 : count;
    }
}
