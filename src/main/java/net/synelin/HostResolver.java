package net.synelin;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import apollo.download.MimeTypes;
import app.device.ProcessInfo;

/**
 * Keeps a file-backed list of previously chosen addresses per domain
 * (one file per process and domain) and prefers those addresses when
 * resolving.
 *
 * <pre>
 * Strategy:
 *   1. first stored address that is also among the fresh addresses
 *   2. else a random fresh address, which is then stored
 * </pre>
 */
public abstract class HostResolver {

    /**
     * Holds the last chosen address per domain. SessionCache builds its key from this, so a domain
     * with no entry never gets a session hit.
     */
    public static Map hostCache = Collections.synchronizedMap(new HashMap());
    /**
     * Seeded with the current time and used only to pick among fresh addresses.
     */
    public static Random random = new Random(System.currentTimeMillis());

    // last address chosen for domain, or null
    public static String getCachedAddress(String domain) {
        return (String) hostCache.get(domain);
    }

    /**
     * Picks addresses for {@code domain} out of {@code freshAddrs}, preferring
     * stored ones. Returns {@code freshAddrs} unchanged while caching is disabled.
     */
    public static List resolve(String url, String domain, List freshAddrs) {
        if (CacheUtils.isDisabledRemotely()) {
            return freshAddrs;
        }
        // When url does not contain domain, the url's host becomes the key for the file and for
        // hostCache. On a parse error the given domain is kept.
        if (!url.contains(domain)) {
            try {
                Uri uri = Uri.parse(url);
                domain = uri.getHost();
            } catch (Exception e) {
                // keep the given domain
            }
        }
        List result = new ArrayList();
        List stored = readAddresses(domain);
        if (stored != null && freshAddrs != null) {
            // Stored order decides: the earliest stored address still in freshAddrs wins, and only
            // that one is returned.
            Iterator iter = stored.iterator();
            while (iter.hasNext()) {
                InetAddress addr = (InetAddress) iter.next();
                if (freshAddrs.contains(addr)) {
                    result.add(addr);
                    break;
                }
            }
        }
        // Runs only when no stored address matched. With null or empty freshAddrs the result stays
        // empty and nothing is saved.
        if (result.isEmpty() && freshAddrs != null && !freshAddrs.isEmpty()) {
            int idx = random.nextInt(freshAddrs.size());
            InetAddress picked = (InetAddress) freshAddrs.get(idx);
            result.add(picked);
            if (stored == null) stored = new ArrayList();
            // Appending here and trimming from the front in saveAddresses keeps the most recent
            // picks.
            stored.add(picked);
            saveAddresses(domain, stored);
        }
        // When nothing was chosen, hostCache keeps its previous value for the domain.
        if (!result.isEmpty()) {
            String primary = ((InetAddress) result.get(0)).getHostAddress();
            hostCache.put(domain, primary);
        }
        return result;
    }

    // 更新地址到缓存文件
    /**
     * Writes an address list to the stored-addresses file for {@code domain}.
     * Trims oldest entries when the maximum count is exceeded.
     */
    public static void saveAddresses(String domain, List addrs) {
        // Drops entries from the front, so a limit of 10 with 12 entries removes the two oldest.
        // The caller's list is modified.
        while (addrs.size() > CacheUtils.getMaxAddresses()) {
            addrs.remove(0);
        }
        File cacheFile = CacheUtils.getCacheFile(getCacheFileName(domain));
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(cacheFile));
            out.writeObject(addrs);
        } catch (IOException e) {
        } finally {
            MimeTypes.closeQuietly(out);
        }
    }

    // 缓存IP地址
    public static List getAddresses(String domain) {
        return readAddresses(domain);
    }

    // cache filename: CRC32 of process name and domain
    public static String getCacheFileName(String domain) {
        String process = ProcessInfo.currentProcessName();
        // The process name is part of the hash, so each process keeps its own file. The name is a
        // decimal CRC32 with no '_'.
        return String.valueOf(CacheUtils.crc32((process + "_" + domain).getBytes()));
    }

    /**
     * Reads the stored address list for {@code domain}; null if the file is
     * missing or unreadable.
     */
    public static List readAddresses(String domain) {
        File cacheFile = CacheUtils.getCacheFile(getCacheFileName(domain));
        // A missing file means nothing is stored yet, and resolve then starts a new list.
        if (!(cacheFile.exists())) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(cacheFile));
            return (ArrayList) in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            MimeTypes.closeQuietly(in);
        }
    }

}
