/*
 * Matches every bundle under task id 67297141; run checks type C allowance, increments the third
 * counter only when it passes, and returns that result.
 */
package app.keepalive;

import android.os.Bundle;

import app.stats.CounterManager;

public class SyncStateTask implements KeepAliveTask {
    @Override
    public int getId() {
        return 67297141;
    }

    @Override
    public boolean matches(int taskId, Bundle param) {
        return taskId == getId();
    }

    @Override
    public boolean run() {
        boolean passed = CounterManager.getInstance().allowsTypeC();
        if (passed) {
            CounterManager.getInstance().incrementThird();
        }
        return passed;
    }
}
