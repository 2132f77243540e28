/*
 * Matches task id 67301493 only for a process_start bundle while debug mode is on; run checks type
 * E allowance and increments the fourth counter only on success.
 */
package app.keepalive;

import android.os.Bundle;

import app.core.SdkFacade;
import app.stats.CounterManager;

public class ProcessRestartTask implements KeepAliveTask {
    @Override
    public int getId() {
        return 67301493;
    }

    @Override
    public boolean matches(int taskId, Bundle param) {
        if (taskId != getId()) {
            return false;
        }
        // ProcessStartTask makes the opposite debug-mode test, so in any one mode only one of the
        // two accepts a process_start bundle.
        if (!SdkFacade.isDebugMode()) {
            return false;
        }
        if (!"process_start".equals(param.getString("name_s"))) {
            return false;
        }
        return true;
    }

    @Override
    public boolean run() {
        boolean passed = CounterManager.getInstance().allowsTypeE();
        if (passed) {
            CounterManager.getInstance().incrementFourth();
        }
        return passed;
    }
}
