// Stand-in for the MSA OAID SDK (com.bun.miitmdid, a vendor AAR). The host has no OAID service:
// with no supplier set, InitSdk answers "result delayed" (1008614) and no result ever comes, as on
// a device whose service never answers. A run may set a supplier to play the device's service;
// it then answers at once through the listener and InitSdk returns 0.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public final class MdidSdkHelper {
    public static final int INIT_ERROR_RESULT_DELAY = 1008614;

    public static volatile IdSupplier supplier;

    private MdidSdkHelper() {
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        IdSupplier current = supplier;
        if (current == null) {
            return INIT_ERROR_RESULT_DELAY;
        }
        listener.OnSupport(current.isSupported(), current);
        return 0;
    }
}
