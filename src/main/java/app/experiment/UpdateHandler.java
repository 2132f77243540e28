/*
 * Builds a fixed list of five ExpiryGate tasks at construction and drives them from messages
 * posted to its looper, so all gate work runs on one thread in arrival order. Tag messages write
 * SharedPreferences and then queue a single refetch through the attribute gate, whose HTTP reply
 * goes to a TagUpdateListener; file messages look the file up in LocalStore and reschedule its
 * download.
 */
package app.experiment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.net2.HttpFetcher;
import session.FlstSession;

/**
 * Runs the sync gates on the sync thread. Message 1 (a SyncTrigger) runs each enabled and
 * expired gate; 2 and 3 (a HashMap) store or drop user tags and refetch values; 4 refetches
 * values now; 5 (a file name) downloads that file again.
 */
public final class UpdateHandler extends Handler {
    public final Context context;
    /**
     * The order is relied on: message 4 casts index 1 to AttributeSyncTask.
     */
    public final ArrayList<cache.ExpiryGate> tasks = new ArrayList<>();

    public UpdateHandler(Looper looper, Context context) {
        super(looper);
        this.context = context;
        tasks.add(new FlstSession(context));
        tasks.add(new AttributeSyncTask(context));
        tasks.add(new FileSyncTask(context));
        tasks.add(new AppUpdateSync(context));
        tasks.add(new ExperimentCacheUpdater(context));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // A missing or foreign obj falls back to APP_START.
                SyncTrigger trigger = msg.obj instanceof SyncTrigger ? (SyncTrigger) msg.obj : SyncTrigger.APP_START;
                SyncRequest request = new SyncRequest(trigger.reason);
                for (cache.ExpiryGate gate : tasks) {
                    if (gate.isEnabled() && gate.isExpired()) {
                        // The gate's disabled flag is set before delivery, and this handler clears
                        // it only when deliver throws.
                        gate.disabled = true;
                        try {
                            gate.deliver(request);
                        } catch (Exception e) {
                            gate.disabled = false;
                        }
                    }
                }
                break;
            }
            case 2:
            case 3: {
                Map<?, ?> tags = (HashMap<?, ?>) msg.obj;
                android.content.SharedPreferences.Editor editor = app.prefs.PreferencesFactory
                        .getPreferences(context, ExperimentPrefs.PREFS_NAME).edit();
                for (Map.Entry<?, ?> entry : tags.entrySet()) {
                    // Each key is stored with a "tag_" prefix, e.g. key "city" becomes "tag_city";
                    // message 2 writes the value as a string and 3 removes it.
                    String key = "tag_" + entry.getKey();
                    if (msg.what == 2) {
                        editor.putString(key, String.valueOf(entry.getValue()));
                    } else {
                        editor.remove(key);
                    }
                }
                // commit finishes the write before the refetch is queued.
                editor.commit();
                // Dropping a pending 4 first means several tag updates in a row lead to a single
                // refetch.
                removeMessages(4);
                sendEmptyMessage(4);
                break;
            }
            case 4: {
                // Fetches without the isEnabled and isExpired checks of message 1, marking the
                // request USER_TAGS_UPDATED.
                SyncRequest request = new SyncRequest(SyncReason.USER_TAGS_UPDATED);
                AttributeSyncTask gate = (AttributeSyncTask) tasks.get(1);
                new HttpFetcher(context, gate.newRequest(request), new AdSyncParser(context, request))
                        .enqueue(new TagUpdateListener(this));
                break;
            }
            case 5: {
                // Unknown file names are ignored; known ones are downloaded again with the flag
                // true.
                FileRecord record = LocalStore.findFile((String) msg.obj);
                if (record != null) {
                    ExperimentFileManager.scheduleDownload(record, true);
                }
                break;
            }
            default:
                break;
        }
    }
}
