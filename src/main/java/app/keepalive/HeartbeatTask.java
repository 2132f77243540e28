/*
 * Accepts keep-alive task id 67301493 only when the bundle's name_s is heartbeat and its action_s
 * is alive. Running it asks CounterManager whether type B is allowed, and bumps the second counter
 * only when that check passes.
 */
package app.keepalive;

import android.os.Bundle;

import app.stats.CounterManager;

public class HeartbeatTask implements KeepAliveTask {
    @Override
    public int getId() {
        return 67301493;
    }

    @Override
    public boolean matches(int taskId, Bundle param) {
        if (taskId != getId()) {
            return false;
        }
        // Calling equals on the literal means a missing name_s or action_s key (null) just fails
        // the match.
        if (!"heartbeat".equals(param.getString("name_s"))) {
            return false;
        }
        if (!"alive".equals(param.getString("action_s"))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean run() {
        boolean passed = CounterManager.getInstance().allowsTypeB();
        if (passed) {
            CounterManager.getInstance().incrementSecond();
        }
        return passed;
    }
}
