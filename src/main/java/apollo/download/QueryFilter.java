package apollo.download;

/** A host-supplied settings filter (DownloadManager.getFilter); none is set. */
public interface QueryFilter {
}
