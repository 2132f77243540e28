/*
 * Registers a new IdentityProvider as activity lifecycle callbacks on each call.
 */
package app.experiment;

import android.app.Application;

public abstract class ExperimentLifecycleRegistrar {

  public static void register(Application application) {
      application.registerActivityLifecycleCallbacks(new IdentityProvider());
  }
}
