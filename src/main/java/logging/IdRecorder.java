/*
 * A process-wide singleton that maps each trigger source to the id it last reported. It calls
 * EventLogger when a source's id changes.
 */
package logging;

import java.util.HashMap;
import java.util.Map;

/**
 * The device id each trigger source last sent; a change of id for a source is logged.
 */
public final class IdRecorder {
    public static final IdRecorder INSTANCE = new IdRecorder();

    /**
     * Access goes through the synchronized methods, since HashMap itself is not thread-safe.
     */
    public final Map<String, String> ids = new HashMap<>();

    public static IdRecorder getInstance() {
        return INSTANCE;
    }

    public synchronized void record(String action, String id) {
        String previous = ids.put(action, id);
        // The first id for a source is never logged, and neither is a repeat of the same id; only
        // a change from a known id logs the old and new values.
        if (previous != null && !previous.equals(id)) {
            EventLogger.log("id_change", action, previous, id);
        }
    }

    public synchronized String get(String action) {
        return ids.get(action);
    }
}
