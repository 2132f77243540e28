/*
 * Lists the app directories downloads may use, picks the default download directory, and keeps
 * per-download reserved byte totals that reserve grows after a space check and release shrinks.
 */
package apollo.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's directories a download may be written to or read from, and the space reserved for
 * the bytes being written.
 */
public class StorageDirs {
    public final Context context;
    public final Map<Long, Long> reserved = new HashMap<>();

    public StorageDirs(Context context) {
        this.context = context;
    }

    public static StorageDirs getInstance(Context context) {
        // Each call makes a new instance with its own empty reservations, so totals are shared
        // only by callers holding the same object.
        return new StorageDirs(context.getApplicationContext());
    }

    /** The app's data directory and its external base directory (Android/data/&lt;pkg&gt;). */
    public List<File> getAllowedPaths() {
        List<File> paths = new ArrayList<>();
        paths.add(context.getDataDir());
        File external = context.getExternalFilesDir(null);
        if (external != null) {
            // The parent of the external files directory is the app's whole external directory, so
            // sibling folders such as its cache are allowed too.
            paths.add(external.getParentFile());
        }
        return paths;
    }

    /** Where a download without a given path is written. */
    public File getDownloadDir() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Reserves bytes for the download before they are written; 498 when the volume of path has
     * less usable space than the bytes reserved for the download so far.
     */
    public synchronized void reserve(long id, String path, long bytes) throws HttpException {
        // Example: with 1000 bytes already reserved, reserving 500 needs 1500 usable; at 1200 the
        // call throws 498 and the total stays 1000.
        long total = bytes + (reserved.containsKey(id) ? reserved.get(id) : 0L);
        File dir = new File(path).getAbsoluteFile().getParentFile();
        if (dir != null && dir.getUsableSpace() < total) {
            throw new HttpException(498, "insufficient space for " + path);
        }
        reserved.put(id, total);
    }

    public synchronized void release(long id, String path, long bytes) {
        if (reserved.containsKey(id)) {
            // Releasing more than is reserved floors the total at 0; an id that was never reserved
            // is ignored.
            reserved.put(id, Math.max(0L, reserved.get(id) - bytes));
        }
    }
}
