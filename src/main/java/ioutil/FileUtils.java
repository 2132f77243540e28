/*
 * Static file helpers with no instances.
 */
package ioutil;

import java.io.File;

/** File helpers. */
public abstract class FileUtils {

    /** Creates the file's parent directories when missing. */
    public static boolean createParentDirs(File file) {
        File parent = file.getParentFile();
        // True when there is no parent, the parent is already a directory, or mkdirs creates it.
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }
}
