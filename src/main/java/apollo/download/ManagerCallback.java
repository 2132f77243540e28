package apollo.download;

/** A manager-wide callback the host may supply (DownloadManager.getCallback); none is set. */
public interface ManagerCallback {
}
