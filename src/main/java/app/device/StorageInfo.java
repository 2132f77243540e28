package app.device;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class StorageInfo {
    /**
     * Returns the volumes in the order SYSTEM, INTERNAL, EXTERNAL, with at most three entries.
     * When MountPaths gives null, the list is empty, so even SYSTEM is missing.
     */
    public static List getStorageVolumes(Context context) {
        String internalPath;
        String externalPath;
        ArrayList arrayList = new ArrayList(3);
        ArrayList mountPaths = MountPaths.getStoragePaths(context);
        if (mountPaths == null) {
            return arrayList;
        }
        String path = Environment.getExternalStorageDirectory().getPath();
        boolean primaryRemovable = false;
        try {
            // Called through reflection as a static method. On any failure the primary storage is
            // treated as not removable.
            primaryRemovable = ((Boolean) Environment.class.getMethod("isExternalStorageRemovable", new Class[0]).invoke(Environment.class, new Object[0])).booleanValue();
        } catch (Exception e2) {
        }
        int size = mountPaths.size();
        if (size >= 2) {
            internalPath = (String) mountPaths.get(0);
            externalPath = (String) mountPaths.get(1);
            if (path.equals(internalPath) && primaryRemovable) {
                String str = internalPath;
                internalPath = externalPath;
                externalPath = str;
            }
        } else if (size == 1) {
            internalPath = (String) mountPaths.get(0);
            // With a single path, a removable primary storage means that path is external only and
            // there is no internal volume.
            if (primaryRemovable) {
                externalPath = internalPath;
                internalPath = null;
            } else {
                externalPath = null;
            }
        } else {
            externalPath = null;
            internalPath = null;
        }
        // This volume's type is set with no null check, so getStorageVolume must return non-null
        // for the data directory path.
        StorageVolume storageVolume = getStorageVolume(Environment.getDataDirectory().getPath());
        storageVolume.type = StorageVolume.StorageType.SYSTEM;
        StorageVolume internalVolume = null;
        if (!TextUtils.isEmpty(internalPath)) {
            internalVolume = getStorageVolume(internalPath);
            internalVolume.type = StorageVolume.StorageType.INTERNAL;
        }
        StorageVolume externalVolume = null;
        if (!TextUtils.isEmpty(externalPath)) {
            externalVolume = getStorageVolume(externalPath);
            externalVolume.type = StorageVolume.StorageType.EXTERNAL;
        }
        arrayList.add(storageVolume);
        if (internalVolume != null) {
            arrayList.add(internalVolume);
        }
        if (externalVolume != null) {
            arrayList.add(externalVolume);
        }
        return arrayList;
    }

    public static long getTotalStorageSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockCount = 0;
        long blockSizeLong = 0;
        try {
            blockSizeLong = statFs.getBlockSizeLong();
            blockCount = statFs.getBlockCountLong();
        } catch (Throwable th) {
            // fall back to the int-based API
            try {
                blockSizeLong = statFs.getBlockSize();
                blockCount = statFs.getBlockCount();
            } catch (Throwable th2) {
            }
        }
        // The total is block size times block count, e.g. 4096 * 1000000 = 4096000000 bytes. It is
        // 0 if both API variants throw.
        return blockCount * blockSizeLong;
    }

    /**
     * Returns null for an empty path. If StatFs fails, it returns a volume with a null path and
     * zero sizes, never null.
     */
    public static StorageVolume getStorageVolume(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        StorageVolume storageVolume = new StorageVolume();
        try {
            StatFs statFs = new StatFs(path);
            long blockSizeLong;
            long blockCountLong;
            long availableBlocksLong;
            try {
                blockSizeLong = statFs.getBlockSizeLong();
                blockCountLong = statFs.getBlockCountLong();
                availableBlocksLong = statFs.getAvailableBlocksLong();
            } catch (Throwable th) {
                // Fallback for when the long-returning StatFs getters are unavailable.
                blockSizeLong = statFs.getBlockSize();
                blockCountLong = statFs.getBlockCount();
                availableBlocksLong = statFs.getAvailableBlocks();
            }
            storageVolume.path = path;
            storageVolume.totalBytes = blockCountLong * blockSizeLong;
            storageVolume.freeBytes = availableBlocksLong * blockSizeLong;
        } catch (Throwable th2) {
        }
        return storageVolume;
    }

    public static class StorageVolume {
        public long freeBytes;
        public String path;
        public StorageType type;
        public long totalBytes;

        public enum StorageType {
            SYSTEM,
            INTERNAL,
            EXTERNAL
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
