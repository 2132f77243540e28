/*
 * Removes a file or a whole directory tree by depth-first recursion, deleting children before
 * their parent.
 */
package fileutil;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    /** Deletes a file, or a directory with its contents; true when nothing is left. */
    public static boolean delete(File file) {
        // A null or already missing file counts as deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        // listFiles can return null on an I/O error, which is treated like an empty directory.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // Child results are ignored; if any child survives, the parent's delete fails and
                // false comes back.
                delete(child);
            }
        }
        return file.delete();
    }
}
