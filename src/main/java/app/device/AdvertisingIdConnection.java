/*
 * Resolves the advertising identifier and the limit-ad-tracking flag into two static fields shared
 * by every instance. fetchAdId first tries the reflective client in AdvertisingIdInfo. If that
 * fails or yields an empty id, bindAdService binds to the Play services identifier service
 * instead. When the binding completes, onServiceConnected keeps the binder, reads both values
 * through raw Parcel transactions and unbinds at once. When binding is impossible, a marker string
 * is stored instead, which also stops later fetchAdId calls from retrying.
 */
package app.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcel;
import android.text.TextUtils;

public class AdvertisingIdConnection implements ServiceConnection {
    /**
     * Static, so every instance sees it; any non-empty value, the "N/A" and "Error" markers
     * included, makes fetchAdId return early.
     */
    public static String advertisedResult;
    public static boolean limitAdTracking;
    public final Context context;
    /**
     * Volatile because the connection callbacks write it while the query methods read it; once
     * cleared, the queries return null and false.
     */
    public volatile IBinder service;

    public AdvertisingIdConnection(Context context) {
        this.context = context;
    }

    public final void bindAdService() {
        String result;
        // Binding is attempted only when the store package is installed and the gms package is
        // enabled; otherwise the result becomes "N/A".
        if (!PackageInfoUtils.isInstalled(this.context, "com.android.vending") ||
                !isAppEnabled(this.context, "com.google.android.gms")) {
            result = "N/A";
        } else {
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            try {
                // After a successful bind the method returns without touching advertisedResult;
                // the values arrive later in onServiceConnected.
                this.context.getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
                return;
            } catch (Exception e) {
                result = "Error";
            }
        }
        advertisedResult = result;
    }

    public void fetchAdId() {
        if (!TextUtils.isEmpty(advertisedResult)) {
            return;
        }
        AdvertisingIdInfo resolver = new AdvertisingIdInfo();
        if (resolver.fetchAdInfo(this.context)) {
            advertisedResult = resolver.advertisingId;
            limitAdTracking = resolver.limitAdTracking;
            if (!TextUtils.isEmpty(advertisedResult)) {
                return;
            }
        }
        bindAdService();
    }

    /**
     * A missing package, a disabled package and a failed lookup all give false.
     */
    public final boolean isAppEnabled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            info = null;
        }
        return info != null && info.enabled;
    }

    public String queryAdId() {
        if (this.service == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token must match the descriptor the remote side checks; readException
            // rethrows a remote failure, which the catch turns into null.
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            this.service.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                reply.recycle();
                data.recycle();
            } catch (Exception ignored) {
            }
        }
    }

    public boolean queryLimitAdTracking() {
        if (this.service == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            // An int argument of 1 is written ahead of transaction code 2, and any non-zero int in
            // the reply reads as true.
            data.writeInt(1);
            this.service.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } catch (Exception e) {
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public final void unbindAdService() {
        try {
            this.context.getApplicationContext().unbindService(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = service;
        // Both queries run on the live binder before unbinding. A null id leaves advertisedResult
        // empty, so a later fetchAdId retries the whole lookup.
        advertisedResult = queryAdId();
        limitAdTracking = queryLimitAdTracking();
        unbindAdService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.service = null;
    }
}
