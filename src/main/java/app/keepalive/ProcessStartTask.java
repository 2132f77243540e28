/*
 * Handles task id 67301493 for a process_start bundle only outside debug mode, and run reports
 * CounterManager's type D allowance.
 */
package app.keepalive;

import android.os.Bundle;

import app.core.SdkFacade;
import app.stats.CounterManager;

public class ProcessStartTask implements KeepAliveTask {
    @Override
    public int getId() {
        return 67301493;
    }

    @Override
    public boolean matches(int taskId, Bundle param) {
        if (taskId != getId()) {
            return false;
        }
        if (SdkFacade.isDebugMode()) {
            return false;
        }
        if (!"process_start".equals(param.getString("name_s"))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean run() {
        // Unlike the sibling tasks, a passing check here increments no counter; the result is only
        // returned.
        return CounterManager.getInstance().allowsTypeD();
    }
}
