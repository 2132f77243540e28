/*
 * Replacing the shared instance discards whatever the previous registry still held.
 */
package apollo.download;

/** Sets up the task registry when a DownloadManager is made. */
public abstract class DownloadScheduler {

    /** Starts from an empty registry of running and waiting tasks. */
    public static synchronized void init() {
        DownloadQueue.instance = new DownloadQueue();
    }
}
