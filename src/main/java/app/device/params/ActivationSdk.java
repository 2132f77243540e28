/*
 * Starts activation in a fixed order: EventManager.init with the params, then warmUp, then a
 * StartupTask on the manager's own executor.
 */
package app.device.params;

import app.core.SdkFacade;
import app.startup.StartupTask;
import app.tracking.EventManager;
import device.params.ActivationParams;

/**
 * Activation start: hands the params to EventManager, warms it up and starts it. In debug mode
 * EventManager.init queues the start itself.
 */
public final class ActivationSdk {
    private ActivationSdk() {
    }

    public static void init(ActivationParams params) {
        // The shared instance is used, so repeated init calls act on one manager.
        EventManager manager = EventManager.getInstance();
        manager.init(params);
        manager.warmUp();
        if (!SdkFacade.isDebugMode()) {
            EventManager.getExecutor(manager).execute(new StartupTask());
        }
    }
}
