/*
 * Callbacks a listener implements to follow a download's state; DownloadReceiver calls one for
 * each matching broadcast. Create, start and pending pass only the task id, and the others pass
 * the full task wrapper.
 */
package apollo.download;

import download.DownloadTaskWrapper;

//interface for those that wants to monitor download status
public interface DownloadCallback {
    void onDownloadStart(long taskId);
    void onDownloadCreate(long taskId);
    void onDownloadCompleted(DownloadTaskWrapper downloadInfo);
    void onDownloadFailed(DownloadTaskWrapper downloadInfo);
    void onDownloadWaiting(DownloadTaskWrapper downloadInfo);
    void onDownloadPaused(DownloadTaskWrapper downloadInfo);
    void onDownloadCancelled(DownloadTaskWrapper downloadInfo);
    void onDownloadPending(long taskId);
    void onProgressChanged(DownloadTaskWrapper downloadInfo);
}
