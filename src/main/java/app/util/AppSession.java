/*
 * Exposes the network type code from NetworkUtils and builds a token by digesting a fixed prefix
 * joined to the current time in milliseconds.
 */
package app.util;

import android.content.Context;

import app.device.FileDigest;

/**
 * Session helpers.
 */
public abstract class AppSession {

    public static int getNetworkType(Context context) {
        return app.network.NetworkUtils.getNetworkTypeCode(context);
    }

    public static String createToken(Context context) {
        return FileDigest.stringDigest("alex" + System.currentTimeMillis());
    }
}
