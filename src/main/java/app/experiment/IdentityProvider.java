/*
 * Hooks into the activity lifecycle so that every activity start posts a FOREGROUND sync trigger
 * through CloudManager; all other callbacks are left empty.
 */
package app.experiment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cache.CloudManager;

/** Starts a foreground sync run when an activity of the app starts. */
public final class IdentityProvider implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Runs on each start, including moves between the app's own activities, so one return to the
     * app may post several triggers; the gates' isEnabled and isExpired checks in UpdateHandler
     * decide whether a run is due.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        CloudManager.dispatchMessage(SyncTrigger.FOREGROUND);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
