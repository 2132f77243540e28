/*
 * Static factory that builds a DownloadThread from its five arguments, without starting it.
 */
package apollo.download;

import android.content.Context;

public abstract class DownloadThreadFactory {
    public static DownloadThread create(Context context, SystemHelper networkManager, DownloadTask downloadInfo, StorageDirs storage, DownloadTaskState.Progress progress) {
        return new DownloadThread(context,networkManager,downloadInfo,storage,progress);
    }
}
