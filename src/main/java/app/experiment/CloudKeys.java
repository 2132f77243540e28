/*
 * Holds the shared IO dispatcher that experiment coroutines run on; the class cannot be
 * instantiated.
 */
package app.experiment;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Dispatchers;

/** Coroutine context of the experiment jobs. */
public final class CloudKeys {
    public static final CoroutineContext CLOUD_PREFIX = Dispatchers.getIO();

    private CloudKeys() {
    }
}
