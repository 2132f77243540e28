/*
 * Builds a concurrent map from task id to the list of tasks sharing that id, so a caller can fetch
 * one group for an incoming id and test each member with matches. Four groups are built, and the
 * map uses raw types with boxed int keys.
 */
package app.keepalive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TaskRegistry {
    public static Map createTaskMap() {
        Map tasks = new ConcurrentHashMap();
        List processGroup = new ArrayList();
        processGroup.add(new HeartbeatTask());
        processGroup.add(new ProcessRestartTask());
        processGroup.add(new ProcessStartTask());
        // The group is keyed by its first task's id; HeartbeatTask, ProcessRestartTask and
        // ProcessStartTask all return 67301493, so this one key covers all three.
        tasks.put(((KeepAliveTask) processGroup.get(0)).getId(), processGroup);
        List reportGroup = new ArrayList();
        reportGroup.add(new ReportTask());
        tasks.put(((KeepAliveTask) reportGroup.get(0)).getId(), reportGroup);
        List stateGroup = new ArrayList();
        stateGroup.add(new SyncStateTask());
        tasks.put(((KeepAliveTask) stateGroup.get(0)).getId(), stateGroup);
        List checkGroup = new ArrayList();
        checkGroup.add(new ProcessCheckTask());
        tasks.put(((KeepAliveTask) checkGroup.get(0)).getId(), checkGroup);
        return tasks;
    }
}
