package net.synelin;

import android.content.Context;

import java.io.File;
import java.util.zip.CRC32;

import javax.net.ssl.SSLSocketFactory;

import app.core.SdkFacade;

/**
 * Configuration and storage helpers for the session and address caches.
 * Remote config values decide whether caching is active and how many
 * addresses are kept.
 */
public abstract class CacheUtils {

    /**
     * One shared instance; crc32 holds the class lock, so each reset, update and getValue sequence
     * completes before another starts.
     */
    public static CRC32 crc = new CRC32();

    public static boolean cacheEnabled = false;

    /**
     * The result is an unsigned 32-bit value held in a long, from 0 to 4294967295.
     */
    public static synchronized long crc32(byte[] data) {
        crc.reset();
        crc.update(data);
        return crc.getValue();
    }

    /** Root dir for all cache files. */
    public static File getCacheDir() {
        Context ctx = SdkFacade.getContext();

        File base = ctx.getFilesDir();
        return new File(base, "zslCache");
    }

    /** returns a File describing `name` under the cache dir, mkdirs if needed. */
    public static File getCacheFile(String filename) {
        if (filename == null) {
            return null;
        }
        File dir = getCacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, filename);
    }

    public static void configureFactory(SSLSocketFactory factory) {
    }

    // 是否关闭https session缓存
    public static boolean isDisabledRemotely() {
        // For the first 20000 ms after the last SDK start, caching counts as disabled.
        long delta = System.currentTimeMillis() - SdkFacade.getLastStartTime();
        if (delta > 20000) {  // 20s
            // After that, caching is off only when the config value is exactly "0". The call
            // passes "1" as the default.
            return "0".equals(SdkFacade.getConfig("pHieRJ3", "1"));
        }
        return true;
    }

    // 支持缓存IP地址数量
    public static int getMaxAddresses() {
        try {
            int count = Integer.parseInt(SdkFacade.getConfig("xGte5cN", String.valueOf(10)));

            // Clamped to 1..10, so 25 gives 10 and 0 or a negative gives 1. Non-numeric values
            // fall through to 10.
            return Math.max(1, Math.min(10, count));
        } catch (NumberFormatException e) {
        }
        return 10;
    }

    // 文件缓存数量
    public static int getMaxCacheFiles() {
        // Fixed limit used by writeSession's pruning.
        return 50;
    }

}
