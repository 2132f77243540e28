package net.synelin;

import android.text.TextUtils;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLSession;

import apollo.download.MimeTypes;
import app.device.FileDigest;
import app.device.ProcessInfo;

/**
 * TLS session data cache, keyed by process, host, resolved address and port.
 *
 *  - cacheSession() hands the data to a single-thread executor ("ZSLT"),
 *    which stores it in an in-memory LruCache and in a file under zslCache.
 *  - lookup() checks memory first, then a file that is less than 24h old.
 *  - writeSession() deletes stale files and, once the directory holds more
 *    than getMaxCacheFiles() entries, the oldest ones.
 *
 * Memory hot-cache:
 *  - In-process LruCache limited to 8MB of data.
 */
public abstract class SessionCache {

    /** memory layer in front of the file cache: LRU over up to 8MB. */
    public static LruCache memoryCache = new LruCache(8388608) {
        // Weight is the byte length, so the 8388608 limit (8MB) counts bytes of data, not entries.
        public int weigh(String key, byte[] value) {
            return value.length;
        }

        @Override
        public int sizeOf(Object key, Object value) {
            return weigh((String) key, (byte[]) value);
        }
    };

    /**
     * Stores the session data asynchronously unless caching is disabled.
     */
    public static void cacheSession(SSLSession session, byte[] sessionData) {
        String peerHost = session.getPeerHost();
        // The check runs on the caller's thread, and when caching is disabled nothing is queued.
        if (CacheUtils.isDisabledRemotely()) {
            return;
        }
        // Saving runs on the single executor thread, so file writes and directory pruning happen
        // one at a time.
        executor.submit(new SessionSaveTask(session, sessionData));
    }

    public static boolean isFresh(File file) {
        long mtime = file.lastModified();
        // 86400000 ms is 24 hours, so a file modified 25 hours ago is stale. A missing file
        // reports 0 and counts as stale.
        return System.currentTimeMillis() - mtime < 86400000L;
    }

    // 读取缓存session
    public static byte[] getCachedBytes(String host, int port) {
        if (CacheUtils.isDisabledRemotely()) {
            return null;
        }
        return lookup(host, port);
    }

    /**
     * Cache-key construction:
     *
     * <pre>
     *   CRC(processName) "_" CRC(host) "_" CRC(ip) "_" CRC(port)
     * </pre>
     *
     * Returns null if no address has been recorded for this host; callers
     * treat null as cache-miss.
     */
    public static String buildKey(String host, int port) {
        StringBuilder sb = new StringBuilder();
        // Each part is a CRC32 in decimal joined by '_'. Process, host, address and port must all
        // match for a hit.
        sb.append(CacheUtils.crc32(ProcessInfo.currentProcessName().getBytes()));
        sb.append('_');
        sb.append(CacheUtils.crc32(host.getBytes()));
        sb.append('_');
        // Uses the address HostResolver last chose for this host, so a new pick changes the key
        // and misses the old entries.
        String ip = HostResolver.getCachedAddress(host);
        // With no address chosen yet there is no key, and both read and write are skipped.
        if (ip == null) {
            return null;
        }
        sb.append(CacheUtils.crc32(ip.getBytes()));
        sb.append('_');
        // The port is hashed as its decimal string, so 443 is hashed as the bytes of "443".
        sb.append(CacheUtils.crc32(String.valueOf(port).getBytes()));
        return sb.toString();
    }

    /**
     * Writes the session data to the memory and file caches.
     */
    public static void saveSession(SSLSession session, byte[] sessionData) {
        writeSession(session, sessionData);
    }

    /** slurp file → byte[]. returns null on any IO error. */
    public static byte[] readFile(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // The loop stops at end of stream, where read returns -1.
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            MimeTypes.closeQuietly(in);
        }
    }

    /**
     * Stores a session blob in memory and on disk. Before writing the file,
     * purges stale entries and, above `maxFiles`, the oldest ones.
     */
    public static void writeSession(SSLSession session, byte[] blob) {
        String peer = session.getPeerHost();
        int port = session.getPeerPort();
        // With no key the blob goes neither to memory nor to disk.
        String key = buildKey(peer, port);
        if (key == null) {
            return;
        }

        // write into memory LRU first
        memoryCache.put(key, blob);

        // list cached session files
        File cacheDir = CacheUtils.getCacheDir();
        // Only names containing '_' are counted. Session keys always contain it, while
        // HostResolver's address files do not.
        File[] sessionFiles = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains("_");
            }
        });
        int maxFiles = CacheUtils.getMaxCacheFiles();
        // Pruning starts only once the file count reaches maxFiles, which is 50.
        if (sessionFiles != null && sessionFiles.length >= maxFiles) {
            ArrayList fileList = new ArrayList(Arrays.asList(sessionFiles));
            // remove stale first
            for (File candidate : (ArrayList<File>) fileList) {
                if (!isFresh(candidate)) {
                    candidate.delete();
                }
            }
            // Age-based trimming needs more than maxFiles. At exactly maxFiles only the stale
            // sweep runs.
            if (sessionFiles.length > maxFiles) {
                // Sorts the list oldest first by modification time.
                Collections.sort(fileList, new Comparator() {
                    public int compareFiles(File a, File b) {
                        long ma = a.lastModified();
                        long mb = b.lastModified();
                        if (ma == mb) return 0;
                        if (ma > mb) return 1;
                        return -1;
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareFiles((File) o1, (File) o2);
                    }
                });
                // delete oldest entries to reclaim space
                while (fileList.size() >= maxFiles) {
                    File top = (File) fileList.remove(0);
                    top.delete();
                }
            }
        }

        File target = CacheUtils.getCacheFile(key);
        if (target == null) {
            return;
        }
        // Skip the write when the file already holds the same data.
        String thisDigest;
        // With no readable file the digest is the marker "NONE", which is then compared with the
        // digest of blob.
        byte[] onDisk = null;
        if (target.exists()) {
            onDisk = readFile(target);
        }
        if (onDisk != null) {
            thisDigest = FileDigest.bytesDigest(onDisk);
        } else {
            thisDigest = "NONE";
        }
        String newDigest = FileDigest.bytesDigest(blob);
        boolean isSame = android.text.TextUtils.equals(newDigest, thisDigest);
        // Equal digests mean the file already holds this data, so the write is skipped and the
        // file's age is not reset.
        if (isSame) {
            return;
        }
        FileOutputStream out = null;
        try {
            // FileOutputStream truncates the target, so earlier contents are replaced rather than
            // appended to.
            out = new FileOutputStream(target);
            out.write(blob);
            out.close();
        } catch (IOException e) {
        } finally {
            MimeTypes.closeQuietly(out);
        }
    }

    /**
     * Three-tier lookup:
     *   1. in-memory LRU
     *   2. on-disk (24h TTL, stale files are deleted here)
     *   3. miss
     */
    public static byte[] lookup(String host, int port) {
        String key = buildKey(host, port);
        if (key == null) {
            return null;
        }

        // Memory hits skip the 24-hour check, so data stays servable until the LRU evicts it.
        byte[] fromMem = (byte[]) memoryCache.get(key);
        if (fromMem != null) {
            return fromMem;
        }

        File slot = CacheUtils.getCacheFile(key);
        if (slot == null || !slot.exists()) {
            return null;
        }

        // disk hit — invalidate-on-read if stale
        if (!isFresh(slot)) {
            slot.delete();
            return null;
        }
        byte[] bytes = readFile(slot);
        if (bytes != null) {
            // Keeps the file contents in memory so the next lookup for this key skips the disk.
            memoryCache.put(key, bytes);
        }
        return bytes;
    }

    /**
     * Carries the session and bytes until the executor thread runs saveSession.
     */
    public static class SessionSaveTask implements Runnable {
        public final SSLSession session;
        public final byte[] data;

        public SessionSaveTask(SSLSession session, byte[] data) {
            this.session = session;
            this.data = data;
        }

        @Override
        public void run() {
            SessionCache.saveSession(this.session, this.data);
        }
    }

    // 单线程线程池 处理这些任务
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Gives the single worker thread a fixed name.
            return new Thread(r, "ZSLT");
        }
    });

}
