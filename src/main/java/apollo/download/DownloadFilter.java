package apollo.download;

/** A host-supplied download filter (DownloadManager.getDownloadFilter); none is set. */
public interface DownloadFilter {
}
