/*
 * Shares one registry through getInstance; running tasks are keyed by download id, waiting ones
 * keep their arrival order, and start is called only after the lock is released.
 */
package apollo.download;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry of running and waiting tasks. At most DownloadConstants.getConcurrency tasks run;
 * add starts a task when a slot is free and queues it otherwise, and remove frees the slot and
 * starts the next queued task.
 */
public class DownloadQueue {
    public static DownloadQueue instance;

    public final LongSparseArray<DownloadTask> running = new LongSparseArray<>();
    public final List<DownloadTask> pending = new ArrayList<>();

    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    public synchronized boolean contains(long id) {
        if (running.containsKey(id)) {
            return true;
        }
        for (DownloadTask task : pending) {
            if (task.downloadId == id) {
                return true;
            }
        }
        return false;
    }

    public void add(DownloadTask task) {
        synchronized (this) {
            // An id already running or waiting is ignored, so adding the same task twice never
            // starts it twice.
            if (contains(task.downloadId)) {
                return;
            }
            // The limit comes from the task's own context; with a limit of 2 and two tasks
            // running, a third task waits.
            if (running.size() >= DownloadConstants.getConcurrency(task.context)) {
                pending.add(task);
                return;
            }
            running.put(task.downloadId, task);
        }
        task.start();
    }

    public void remove(long id) {
        DownloadTask next = null;
        synchronized (this) {
            running.remove(id);
            // Walking backwards lets every waiting entry with this id be removed without skipping
            // the element after a removed one.
            for (int i = pending.size() - 1; i >= 0; i--) {
                if (pending.get(i).downloadId == id) {
                    pending.remove(i);
                }
            }
            // Only one waiting task is promoted per removal, judged against the limit of the head
            // task's context.
            if (!pending.isEmpty() && running.size() < DownloadConstants.getConcurrency(pending.get(0).context)) {
                next = pending.remove(0);
                running.put(next.downloadId, next);
            }
        }
        if (next != null) {
            next.start();
        }
    }
}
