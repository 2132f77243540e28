/*
 * Receives start commands carrying config names and passes them to CloudManager.registerKeys; it
 * offers no binding.
 */
package org.cc.component;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cache.CloudManager;

/**
 * Main-process service that other processes start: with config names (extra "ens") it registers
 * them with CloudManager.
 */
public final class CCService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or missing extra leads to no registration.
        String[] keys = intent != null ? intent.getStringArrayExtra("ens") : null;
        if (keys != null) {
            CloudManager.registerKeys(keys);
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }
}
