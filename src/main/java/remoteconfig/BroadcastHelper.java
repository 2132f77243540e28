/*
 * Sends the outcome of a config sync as broadcasts limited to the app's own package. One carries
 * the request reason, count, success flag, status and elapsed time; the other carries only the
 * fetch result's kind. Send failures are swallowed, so reporting never interrupts the sync.
 */
package remoteconfig;

import android.content.Context;
import android.content.Intent;

import app.experiment.SyncRequest;
import app.net2.FetchResult;

/** In-package broadcasts of sync outcomes. */
public final class BroadcastHelper {
    public static final String ACTION_STATUS = "remoteconfig.action.SYNC_STATUS";
    public static final String ACTION_RESULT = "remoteconfig.action.SYNC_RESULT";

    private BroadcastHelper() {
    }

    public static void broadcastStatus(Context context, SyncRequest request, int count, boolean success, int status, long elapsed) {
        Intent intent = new Intent(ACTION_STATUS);
        // setPackage keeps delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        // Stores the enum constant's name, so request.reason must be non-null or this throws
        // before anything is sent.
        intent.putExtra("reason", request.reason.name());
        intent.putExtra("count", count);
        intent.putExtra("success", success);
        intent.putExtra("status", status);
        intent.putExtra("elapsed", elapsed);
        try {
            context.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }

    public static void broadcastResult(Context context, FetchResult result) {
        Intent intent = new Intent(ACTION_RESULT);
        intent.setPackage(context.getPackageName());
        intent.putExtra("status", result.kind);
        try {
            context.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }
}
