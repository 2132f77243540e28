/*
 * Handles one in-app broadcast. sendRegisterSuccess sends reg_success with a source extra, limited
 * to this package. The single shared INSTANCE, registered once on the application context, records
 * the source and the time of arrival in volatile fields that others read through getInstance.
 * register must run before a broadcast is sent, or that broadcast is lost. captureStackTrace
 * separately records whether a stack check flagged the current call path.
 */
package app.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.device.DeviceEnvCheck;
import logging.EventLogger;

/**
 * The activation-success broadcast ("reg_success", with the trigger source), sent inside the app
 * and received here: the last source and time are kept for the app to read.
 */
public class RegistrationReceiver extends BroadcastReceiver {
    public static final String ACTION = "reg_success";
    public static final String EXTRA_SOURCE = "source";
    public static final RegistrationReceiver INSTANCE = new RegistrationReceiver();

    /**
     * Read and set only under the class lock in register, so the receiver is added at most once
     * per process.
     */
    public static boolean registered;
    public volatile String lastSource;
    public volatile long lastSuccessTime;
    public volatile boolean suspiciousStart;

    public static RegistrationReceiver getInstance() {
        return INSTANCE;
    }

    public static synchronized void register(Context context) {
        if (registered) {
            return;
        }
        registered = true;
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            // Not exported from API 33 on, which matches the package-limited send, so only this
            // app's broadcasts arrive.
            context.getApplicationContext().registerReceiver(INSTANCE, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(INSTANCE, filter);
        }
    }

    public static void sendRegisterSuccess(Context context, String source) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_SOURCE, source);
        // setPackage keeps delivery inside this app; sendBroadcast returns at once, and onReceive
        // runs later on the main thread.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Checks the current call stack for hook frames (debug starts only) and logs a finding. */
    public void captureStackTrace() {
        // The new Throwable captures the stack of whichever thread calls this method, so the
        // result depends on the caller.
        suspiciousStart = DeviceEnvCheck.isStackTraceSuspicious(new Throwable());
        if (suspiciousStart) {
            EventLogger.log("env", "start_stack");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored before the fields are touched.
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        lastSource = intent.getStringExtra(EXTRA_SOURCE);
        // The time is when the broadcast arrived, not when it was sent, and a later success
        // overwrites both fields.
        lastSuccessTime = System.currentTimeMillis();
    }
}
