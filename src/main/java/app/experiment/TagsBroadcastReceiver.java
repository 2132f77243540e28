/*
 * Receives broadcasts and turns each recognized action into a message for an UpdateHandler or for
 * CloudManager's sync handler. Once the intent's extras are readable and the SdkFacade debug-mode
 * check passes, the action string selects one branch. HashMap payloads under "evs" go to the
 * handler as messages 2 or 3, and a SyncTrigger under "ef" is dispatched to CloudManager. Refresh
 * and file requests become messages 4 and 5, and tag updates post SyncTrigger.USER_TAGS_UPDATED as
 * message 1 on the sync handler. One action makes the same post after a three-second delay,
 * guarded by scheduled.
 */
package app.experiment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config.KeywordConfig;
import app.core.SdkFacade;
import cache.CloudManager;
import app.broadcast.BroadcastActions;
import bolts.Task;
import kotlin.jvm.internal.Intrinsics;

public final class TagsBroadcastReceiver extends BroadcastReceiver {

    public final UpdateHandler handler;

    // guards the delayed tags update so it is scheduled only once
    public final AtomicBoolean scheduled;

    public TagsBroadcastReceiver(UpdateHandler handler) {
        this.handler = handler;
        this.scheduled = new AtomicBoolean(false);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        // skip intents whose extras cannot be read
        int i = 0;
        try {
            intent.getSerializableExtra("evs");
            i = 1;
        } catch (Exception ignored) {
        }
        if (i == 0) {
            return;
        }
        String action = intent.getAction();
        if (!SdkFacade.isDebugMode()) {
            return;
        }
        if (Intrinsics.areEqual("IFfYSHJfcdOYRVYtvDobBAKL", action)) {
            Serializable serializableExtra = intent.getSerializableExtra("evs");
            // A missing or non-HashMap payload is dropped silently; otherwise the map itself
            // becomes the message's obj.
            if (serializableExtra == null || !(serializableExtra instanceof HashMap)) {
                return;
            }
            handler.sendMessage(handler.obtainMessage(2, serializableExtra));
            return;
        }
        if (Intrinsics.areEqual("GYcR.cBLugaBoa", action)) {
            Serializable removedTags = intent.getSerializableExtra("evs");
            if (removedTags == null || !(removedTags instanceof HashMap)) {
                return;
            }
            handler.sendMessage(handler.obtainMessage(3, removedTags));
            return;
        }
        if (TextUtils.equals("seDDuIuFXoP", action) || TextUtils.equals(CloudManager.actionName, action)) {
            Serializable trigger = intent.getSerializableExtra("ef");
            if (trigger != null && (trigger instanceof SyncTrigger)) {
                SyncTrigger syncTrigger = (SyncTrigger) trigger;
                CloudManager.dispatchMessage(syncTrigger);
            }
            return;
        }
        if (TextUtils.equals("MEtJaRdHrRkcPbFJIIdCibDdOAkGZAIg", action)) {
            // Removing any pending message 4 before sending collapses repeated broadcasts into one
            // queued refresh.
            handler.removeMessages(4);
            handler.sendEmptyMessage(4);
            return;
        }
        if (TextUtils.equals("qJfcGosHEyYSfxDxTJHAdSqeecZmifl", action)) {
            // A missing "ens" name sends nothing; otherwise any pending message 5 is replaced, so
            // only the latest name stays queued.
            String fileName = intent.getStringExtra("ens");
            if (fileName != null) {
                handler.removeMessages(5);
                handler.sendMessage(handler.obtainMessage(5, fileName));
                return;
            }
            return;
        }
        if (TextUtils.equals(KeywordConfig.ACTION, action)) {
            // Until CloudManager.ready is true the update is dropped, not queued.
            if (!CloudManager.ready.get()) {
                return;
            }
            Handler cloudSyncHandler = CloudManager.syncHandler;
            cloudSyncHandler.removeMessages(1);
            cloudSyncHandler.sendMessage(cloudSyncHandler.obtainMessage(1, SyncTrigger.USER_TAGS_UPDATED));
            return;
        }
        // scheduled is set after the delay starts and is never reset here, so later broadcasts of
        // this action to the same receiver are ignored.
        if (TextUtils.equals(BroadcastActions.ACTION, action) && !this.scheduled.get()) {
            Task.delay(3000L).continueWith(TagsBroadcastReceiver::sendTagsUpdated, Task.UI_THREAD_EXECUTOR);
            this.scheduled.set(true);
        }
    }

    /**
     * This is the continuation for the delayed task: it repeats the ready check when it runs,
     * since readiness can change during the 3000 ms, and returns null as the task result.
     */
    public static final Object sendTagsUpdated(Task task) {
        if (CloudManager.ready.get()) {
            Handler cloudSyncHandler = CloudManager.syncHandler;
            cloudSyncHandler.removeMessages(1);
            cloudSyncHandler.sendMessage(cloudSyncHandler.obtainMessage(1, SyncTrigger.USER_TAGS_UPDATED));
        }
        return null;
    }
}
