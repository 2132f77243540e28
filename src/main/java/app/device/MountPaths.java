/*
 * Derives volume roots from the app's external files directories and deletes directory trees depth
 * first. Both methods are static and keep no state.
 */
package app.device;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage roots of the mounted volumes, and directory removal.
 */
public abstract class MountPaths {

    /** Marker type of the listeners handed to JSONMerge.setListener; it has no members. */
    public interface Listener {
    }

    /**
     * The root of each mounted volume the app has an external files directory on, primary
     * first; null when none can be read.
     */
    public static ArrayList getStoragePaths(Context context) {
        try {
            File[] dirs = context.getExternalFilesDirs(null);
            if (dirs == null) {
                return null;
            }
            ArrayList paths = new ArrayList(dirs.length);
            for (File dir : dirs) {
                // Volumes that are not available now appear as null entries and are skipped.
                if (dir == null) {
                    continue;
                }
                String path = dir.getPath();
                // Cutting at "/Android/data/" turns /storage/emulated/0/Android/data/<pkg>/files
                // into /storage/emulated/0. A path without that marker, or starting with it (index
                // 0), is kept whole.
                int index = path.indexOf("/Android/data/");
                paths.add(index > 0 ? path.substring(0, index) : path);
            }
            return paths;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return false;
        }
        // listFiles gives null for an unreadable directory, which is then removed only if the
        // final delete succeeds.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Children go first because File.delete fails on a non-empty directory. Their
                    // results are ignored, so the final delete reports whether the whole tree
                    // went.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }
}
