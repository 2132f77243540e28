/*
 * Starts the registration side in a fixed order: PrefStore.warmUp runs first, then
 * RegistrationReceiver.register, which does nothing after its first call.
 */
package app.register;

import android.content.Context;

import app.core3.PrefStore;

/**
 * Start-up of the registration side: the preference store and the success receiver.
 */
public abstract class Initializer {

    public static void init(Context context) {
        PrefStore.warmUp();
        RegistrationReceiver.register(context);
    }
}
