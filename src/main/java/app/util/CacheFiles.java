/*
 * Stores lists of serialized cache entries in files under the app's files directory, each file
 * named by a process key plus a suffix. A read deserializes the whole array and then deletes the
 * file, so each read consumes the file's contents. A write first reads whatever the target file
 * holds, appends the new entries and rewrites the whole array. The merge methods read every file
 * carrying a given suffix and fold all their entries into the file named after the current key.
 * Files above 2 MB are deleted unread and reported with an error code.
 */
package app.util;

import android.content.Context;

import app.cache.CacheEntry;
import app.cache.LegacyCacheEntry;

import app.core.SdkFacade;
import app.metrics2.StatsReporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class CacheFiles {

    /**
     * A missing path or a directory counts as size 0, so the size check below lets it through and
     * the open step decides.
     */
    public static long fileSize(File file) {
        return (file.exists() && file.isFile()) ? file.length() : 0;
    }

    /**
     * Reads and deletes a cache file.
     */
    public static List readCache(String fileName) {
        ObjectInputStream ois = null;
        List list = new ArrayList();
        try {
            File file = new File(SdkFacade.getContext().getFilesDir() + File.separator + fileName);
            // The limit is 2 * 1024 * 1024 = 2,097,152 bytes; a larger file is deleted, error code
            // 30 is reported, and an empty list is returned.
            if (fileSize(file) > 2 * 1024 * 1024) {
                StatsReporter.reportErrorCode(30);
                SdkFacade.getContext().deleteFile(fileName);
            } else {
                ois = new ObjectInputStream(SdkFacade.getContext().openFileInput(fileName));
                // Arrays.asList gives a fixed-size list over the array, which is why callers copy
                // it with addAll instead of adding to it.
                list = Arrays.asList((CacheEntry[]) ois.readObject());
                // The file is deleted only after readObject succeeds; if reading throws, the file
                // stays on disk.
                SdkFacade.getContext().deleteFile(fileName);
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            throw th;
        }
        return list;
    }

    /**
     * Merges the other cache files into the file of the current key.
     */
    public static void mergeCacheFiles() {
        File dir = new File("" + SdkFacade.getContext().getFilesDir());
        List list = new ArrayList();
        String[] names = dir.list();
        // Merging runs only when at least one file with the suffix belongs to a key other than the
        // current one; a lone current-key file is left alone.
        if (hasOtherFile(names, "_pb_el_v1")) {
            for (int i = 0; i < names.length; i++) {
                // The current key's own file matches too, so it is read and deleted here as well.
                // Example: key A with A_pb_el_v1 holding 3 entries and B_pb_el_v1 holding 2; both
                // are read and deleted, the list has 5 entries, and writeCache then reads A's
                // now-missing file as empty and writes all 5 to A_pb_el_v1.
                if (names[i] != null && names[i].contains("_pb_el_v1")) {
                    list.addAll(readCache(names[i]));
                }
            }
            // If every matched file read as empty, writeCache returns false and no file is
            // written.
            writeCache(list, KeyProvider.getKey() + "_pb_el_v1");
        }
    }

    public static boolean writeCache(List list, String fileName) {
        // An empty or null list returns false before anything is read, so the existing file keeps
        // its entries.
        if (list == null || list.size() <= 0) {
            return false;
        }
        List merged = new ArrayList();
        // This read also deletes the target file; its entries survive only through the merged list
        // written below.
        merged.addAll(readCache(fileName));
        merged.addAll(list);
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces the file's contents instead of appending, which is why the old
            // entries were read and merged first.
            oos = new ObjectOutputStream(new BufferedOutputStream(SdkFacade.getContext().openFileOutput(fileName, Context.MODE_PRIVATE)));
            // The array type must match the CacheEntry[] cast in readCache; a list holding other
            // element types makes toArray throw ArrayStoreException, which is caught and reported
            // as false.
            CacheEntry[] entries = new CacheEntry[merged.size()];
            merged.toArray(entries);
            oos.writeObject(entries);
        } catch (Exception e) {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e2) {
                }
            }
            return false;
        } catch (Throwable th) {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            }
            throw th;
        }
        // Closing flushes the BufferedOutputStream; without it the buffered bytes would not reach
        // the file.
        try {
            oos.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Example with key K and suffix _pb_el_v1: names K_pb_el_v1 and L_pb_el_v1 give true because
     * of the second name; K_pb_el_v1 alone gives false, and a null array gives false.
     */
    public static boolean hasOtherFile(String[] names, String suffix) {
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].contains(suffix) && !names[i].equals(KeyProvider.getKey() + suffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads and deletes a legacy cache file.
     */
    public static List readLegacyCache(String fileName) {
        // Follows readCache, but casts to LegacyCacheEntry[] and reports error code 31 for
        // oversized files.
        ObjectInputStream ois = null;
        List list = new ArrayList();
        try {
            File file = new File(SdkFacade.getContext().getFilesDir() + File.separator + fileName);
            if (fileSize(file) > 2 * 1024 * 1024) {
                StatsReporter.reportErrorCode(31);
                SdkFacade.getContext().deleteFile(fileName);
            } else {
                ois = new ObjectInputStream(SdkFacade.getContext().openFileInput(fileName));
                list = Arrays.asList((LegacyCacheEntry[]) ois.readObject());
                SdkFacade.getContext().deleteFile(fileName);
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        } catch (FileNotFoundException e2) {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        } catch (ClassNotFoundException e3) {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e4) {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        } catch (Throwable th) {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
            throw th;
        }
        return list;
    }

    /**
     * Same as mergeCacheFiles, for the legacy cache files.
     */
    public static void mergeLegacyFiles() {
        // Follows mergeCacheFiles for the _ad_sn_v1 files, using the legacy reader and writer.
        File dir = new File("" + SdkFacade.getContext().getFilesDir());
        List list = new ArrayList();
        String[] names = dir.list();
        if (hasOtherFile(names, "_ad_sn_v1")) {
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null && names[i].contains("_ad_sn_v1")) {
                    list.addAll(readLegacyCache(names[i]));
                }
            }
            writeLegacyCache(list, KeyProvider.getKey() + "_ad_sn_v1");
        }
    }

    public static boolean writeLegacyCache(List list, String fileName) {
        // Stays false for a null or empty list and for any exception; it becomes true only after
        // writeObject returns.
        boolean written = false;
        ObjectOutputStream oos = null;
        if (list != null) {
            try {
                if (list.size() > 0) {
                    List merged = new ArrayList();
                    // Reads (and so deletes) the existing file before the output stream reopens
                    // it, so old entries are kept in the rewritten array.
                    merged.addAll(readLegacyCache(fileName));
                    merged.addAll(list);
                    oos = new ObjectOutputStream(new BufferedOutputStream(SdkFacade.getContext().openFileOutput(fileName, Context.MODE_PRIVATE)));
                    LegacyCacheEntry[] entries = new LegacyCacheEntry[merged.size()];
                    merged.toArray(entries);
                    oos.writeObject(entries);
                    written = true;
                }
            } catch (Exception e) {
            } finally {
                // The finally block closes the stream on every path, which also flushes the
                // buffered bytes on success.
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return written;
    }

    /**
     * Merges the other legacy cache files into the file of the current key.
     */
    public static void mergeClLegacyFiles() {
        // Gathers every _cl_sn_v1 file into the current key's file, read and written as legacy
        // entries.
        File dir = new File("" + SdkFacade.getContext().getFilesDir());
        List list = new ArrayList();
        String[] names = dir.list();
        if (hasOtherFile(names, "_cl_sn_v1")) {
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null && names[i].contains("_cl_sn_v1")) {
                    list.addAll(readLegacyCache(names[i]));
                }
            }
            writeLegacyCache(list, KeyProvider.getKey() + "_cl_sn_v1");
        }
    }

    /**
     * Same as mergeClLegacyFiles.
     */
    public static void mergeLrdLegacyFiles() {
        // Gathers every _lr_sn_v1 file into the current key's file in the same way.
        File dir = new File("" + SdkFacade.getContext().getFilesDir());
        List list = new ArrayList();
        String[] names = dir.list();
        if (hasOtherFile(names, "_lr_sn_v1")) {
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null && names[i].contains("_lr_sn_v1")) {
                    list.addAll(readLegacyCache(names[i]));
                }
            }
            writeLegacyCache(list, KeyProvider.getKey() + "_lr_sn_v1");
        }
    }
}
