/*
 * Manages the APK download for each offered package. verifyFile compares a file with the size and
 * MD5 stored in the package's TaskRecord. checkDownloadable decides whether a new fetch may start,
 * and enqueueDownload hands the media URL to the DownloadManager from UpgradeReceiver's settings.
 * On finish, a verified file clears the fetch count and is announced by a package-limited
 * broadcast. If install was asked for at enqueue time, or by a request that met the running
 * download, the UI handler is signalled and the offer goes to ApkInstaller.
 */
package app.download2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import apollo.download.MimeTypes;
import app.config.ActionConfig;
import app.device.EncodingUtils;
import app.download.ApkInstaller;
import app.download.NeptuneReporter;
import app.download.StatsBundles;
import app.ui.UnDisplayUtils;
import app.upgrade.UpgradeReceiver;
import task.TaskRecord;
import task.TaskStore;

/**
 * The offer's APK files: one per package at <external files>/apk/<package>.apk, checked against
 * the offer's size and MD5, fetched through DownloadManager (the download id is kept in the
 * package's TaskStore prefs as "id").
 */
public class DownloadController {
    /**
     * Created lazily by getInstance. A context passed on a later call is ignored.
     */
    public static DownloadController instance;
    /** After this many fetches of a package's APK without a good file, none starts again. */
    public static final int MAX_FETCHES = 3;
    public final Context context;
    /** Fetches of each package's APK since its last good file. */
    public final Map<String, Integer> fetches = new ConcurrentHashMap<>();
    /** Packages whose download under way opens for install once it is there (an install request met it). */
    public final Set<String> installRequests = ConcurrentHashMap.newKeySet();

    public DownloadController(Context context) {
        // The application context is kept so this shared object does not hold an activity. The
        // given context is used only when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DownloadController getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadController(context);
        }
        return instance;
    }

    public File getApkDir() {
        // getExternalFilesDir returns null when shared storage is unavailable. Internal files/apk
        // is used then, so the directory can differ between calls.
        File dir = context.getExternalFilesDir("apk");
        return dir != null ? dir : new File(context.getFilesDir(), "apk");
    }

    public File getDownloadedFile(String packageName) {
        // The name depends only on the package, so a new download of the same package replaces the
        // old file.
        return new File(getApkDir(), packageName + ".apk");
    }

    public File getDownloadFileOrNull(String packageName) {
        File file = getDownloadedFile(packageName);
        return file.exists() ? file : null;
    }

    /**
     * True when the file is the offer's APK (its size and MD5 as the stored offer gives them, where
     * given). A file that fails is deleted when deleteBad is set.
     */
    public boolean verifyFile(String packageName, File file, boolean deleteBad) {
        // Empty, missing or non-regular files fail without being deleted. A missing TaskRecord
        // fails every file.
        if (file == null || !file.isFile() || file.length() <= 0) {
            return false;
        }
        TaskRecord record = TaskStore.loadTask(context, packageName);
        // A record size of 0 or less, or an empty MD5, skips that check. The MD5 is compared
        // case-insensitively with md5's hex output. Example: record size 1000 with a 1000-byte
        // file whose MD5 matches passes. A 999-byte file fails before any MD5 is computed.
        boolean good = record != null
                && (record.size <= 0 || record.size == file.length())
                && (TextUtils.isEmpty(record.md5) || record.md5.equalsIgnoreCase(md5(file)));
        if (!good && deleteBad) {
            file.delete();
        }
        return good;
    }

    /**
     * Returns null on any read error, which verifyFile then treats as a mismatch.
     */
    public static String md5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            return EncodingUtils.toHex(digest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            MimeTypes.closeQuietly(in);
        }
    }

    /**
     * Whether a download of the offer's APK should start: it has an address, no download of it is
     * under way (the install request that asks then waits for that one), its file is not there yet
     * (a bad file is deleted), and it was fetched fewer than MAX_FETCHES times without a good file.
     * A manual request also restarts a download that is under way.
     */
    public boolean checkDownloadable(String packageName, String url, boolean manual, boolean checkRunning) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Only non-manual checks that ask for it record the install request and stop. A manual
        // call falls through to the remaining checks.
        if (checkRunning && !manual && isDownloading(packageName)) {
            installRequests.add(packageName);
            return false;
        }
        // A good file already present means no download is needed. A bad file is deleted here, so
        // the next enqueue starts clean.
        if (verifyFile(packageName, getDownloadedFile(packageName), true)) {
            return false;
        }
        // With MAX_FETCHES at 3, counts 0, 1 and 2 allow a fetch and 3 stops it. The count resets
        // only when a fetched file verifies.
        return fetches.getOrDefault(packageName, 0) < MAX_FETCHES;
    }

    /** Whether the package's last download (its stored "id") is under way. */
    public boolean isDownloading(String packageName) {
        DownloadManager manager = UpgradeReceiver.getInstance().getSettings().getDownloadManager();
        // -1 means no id is stored, which counts as not downloading.
        long id = TaskStore.prefs(context, packageName).getLong("id", -1);
        return id >= 0 && manager.isDownloading(manager.queryDownloadStatus(context, id));
    }

    /** Starts the download the user asked for: the APK is opened for install once it is there. */
    public long enqueueDownload(String packageName, String source) {
        return enqueueDownload(packageName, source, true);
    }

    /** Starts the download of the stored offer's APK; the download id, or -1. */
    public long enqueueDownload(final String packageName, String source, final boolean installWhenDone) {
        TaskRecord record = TaskStore.loadTask(context, packageName);
        if (record == null || TextUtils.isEmpty(record.mediaUrl)) {
            return -1;
        }
        final File file = getDownloadedFile(packageName);
        // The earlier file is removed first, so a partial or stale APK cannot pass for the new
        // one.
        file.delete();
        DownloadManager manager = UpgradeReceiver.getInstance().getSettings().getDownloadManager();
        long id = manager.enqueue(record.mediaUrl, getApkDir().getAbsolutePath(), file.getName(),
                new DownloadManager.Listener() {
                    @Override
                    public boolean onFinished(long id, String location) {
                        // Removed before verifying, so each request is used once even when the
                        // file turns out bad.
                        boolean requested = installRequests.remove(packageName);
                        if (!verifyFile(packageName, file, true)) {
                            // A bad file is deleted and false returned. The raised fetch count
                            // stays and counts toward MAX_FETCHES.
                            return false;
                        }
                        fetches.remove(packageName);
                        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_SUCCESS(context.getPackageName()));
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("pkg", packageName);
                        context.sendBroadcast(intent);
                        if (installWhenDone || requested) {
                            // Only downloads whose install was asked for signal the UI handler. A
                            // background fetch with no request only broadcasts.
                            UnDisplayUtils.uiHandler.sendEmptyMessage(250);
                            ActionConfig config = UpgradeReceiver.getInstance().getUpgradeInfo(context, packageName);
                            if (config != null) {
                                ApkInstaller.installIfReady(context, config, true);
                            }
                        }
                        return true;
                    }
                });
        // commit writes synchronously, so isDownloading, which reads "id", sees the new id at
        // once.
        TaskStore.prefs(context, packageName).edit().putLong("id", id).commit();
        // merge adds 1 atomically, starting at 1 for a package with no count.
        fetches.merge(packageName, 1, Integer::sum);
        NeptuneReporter.reportChecked(67305333, StatsBundles.startEvent(id, "apk", source, file.getAbsolutePath(),
                record.versionCode, packageName, record.mediaUrl), true);
        return id;
    }

    /** Restarts this app's offer download that stopped before the file was complete. */
    public void resumePending(boolean manual, String source) {
        // Only this app's own package is resumed.
        String packageName = context.getPackageName();
        TaskRecord record = TaskStore.loadTask(context, packageName);
        long id = TaskStore.prefs(context, packageName).getLong("id", -1);
        // Nothing happens without an offer, without a previous download id, or while that download
        // still runs.
        if (record == null || id < 0 || isDownloading(packageName)) {
            return;
        }
        // checkRunning is false because the running case was ruled out above. installWhenDone is
        // false, so the resumed file opens for install only if an install request arrives
        // meanwhile.
        if (checkDownloadable(packageName, record.mediaUrl, manual, false)) {
            enqueueDownload(packageName, source, false);
        }
    }
}
