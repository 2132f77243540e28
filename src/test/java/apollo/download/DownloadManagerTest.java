package apollo.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import download.DownloadTaskWrapper;
import download.FileServer;
import service.DownloadServiceRef;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    Context context;
    FileServer server;
    DownloadManager manager;
    File dir;
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DownloadManager.sInstance = null;
        DownloadManagerService.instance = null;
        setNetwork(ConnectivityManager.TYPE_WIFI);
        server = new FileServer();
        manager = DownloadManager.getInstance(context);
        dir = new File(context.getFilesDir(), "dl");
    }

    @After
    public void tearDown() throws Exception {
        if (DownloadManagerService.instance != null) {
            DownloadManagerService.instance.updateThread.quit();
            DownloadManagerService.instance.executorService.shutdownNow();
        }
        server.shutdown();
    }

    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    long enqueue(String path, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(server.url(path)));
        request.setDestinationDir(dir.getAbsolutePath(), name);
        request.listener = recorder();
        return manager.enqueue(request);
    }

    DownloadCallback recorder() {
        return new DownloadCallback() {
            public void onDownloadStart(long id) { events.add("start"); }
            public void onDownloadCreate(long id) { events.add("create"); }
            public void onDownloadCompleted(DownloadTaskWrapper w) { events.add("completed"); }
            public void onDownloadFailed(DownloadTaskWrapper w) { events.add("failed"); }
            public void onDownloadWaiting(DownloadTaskWrapper w) { events.add("waiting"); }
            public void onDownloadPaused(DownloadTaskWrapper w) { events.add("paused"); }
            public void onDownloadCancelled(DownloadTaskWrapper w) { events.add("cancelled"); }
            public void onDownloadPending(long id) { events.add("pending"); }
            public void onProgressChanged(DownloadTaskWrapper w) { events.add("progress " + w.url); }
        };
    }

    void startService() {
        Robolectric.buildService(DownloadServiceRef.Service.class).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    /** The translated status of the download, or -1 when its row is not there. */
    int status(long id) {
        try (Cursor cursor = manager.query(new DownloadManager.DownloadQuery().setIds(id))) {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("status")) : -1;
        }
    }

    int reason(long id) {
        try (Cursor cursor = manager.query(new DownloadManager.DownloadQuery().setIds(id))) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("reason"));
        }
    }

    @Test
    public void enqueueDownloadsTheFileInRanges() throws Exception {
        byte[] data = bytes(3 * 1024 * 1024 + 7);
        server.put("/big.bin", data, "application/octet-stream");
        long id = enqueue("/big.bin", "big.bin");
        assertTrue(id > 0);
        startService();
        await(() -> status(id) == 8);
        await(() -> events.contains("completed"));

        assertArrayEquals(data, Files.readAllBytes(new File(dir, "big.bin").toPath()));
        assertTrue(events.containsAll(List.of("create", "pending", "start", "progress " + server.url("/big.bin"))));
        assertTrue(server.ranges("/big.bin").size() >= 10);
        try (Cursor cursor = manager.query(new DownloadManager.DownloadQuery().setIds(id))) {
            cursor.moveToFirst();
            assertEquals(data.length, cursor.getLong(cursor.getColumnIndex("bytes_so_far")));
            assertEquals(Uri.fromFile(new File(dir, "big.bin")).toString(),
                    cursor.getString(cursor.getColumnIndex("local_uri")));
        }
    }

    @Test
    public void enqueueErrorPaths() throws Exception {
        try {
            new DownloadManager.Request(Uri.parse("ftp://127.0.0.1/a"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        byte[] small = bytes(5000);
        byte[] large = bytes(1024 * 1024 + 10);
        server.put("/small.bin", small, "application/octet-stream");
        server.put("/norange.bin", large, "application/octet-stream");
        server.put("/forbidden.bin", small, "application/octet-stream");
        server.fail("/forbidden.bin", 403, 1);
        long missing = enqueue("/missing.bin", "missing.bin");
        long forbidden = enqueue("/forbidden.bin", "forbidden.bin");
        long one = enqueue("/small.bin", "small.bin");
        startService();
        await(() -> status(missing) == 16 && status(forbidden) == 16 && status(one) == 8);
        assertEquals(404, reason(missing));
        // The probe passes; the transfer's 403 without Cookie or Referer stays 403, not 489.
        assertEquals(403, reason(forbidden));
        assertArrayEquals(small, Files.readAllBytes(new File(dir, "small.bin").toPath()));
        assertEquals(List.of("bytes=0-0", "bytes=0-"), server.ranges("/small.bin"));

        DownloadManager.Request outside = new DownloadManager.Request(Uri.parse(server.url("/small.bin")));
        outside.setDestinationInDir(new File("/tmp"), "outside.bin");
        assertEquals(-1, manager.enqueue(outside));
        outside.setDestinationInDir(new File(context.getDataDir(), "../elsewhere"), "outside.bin");
        assertEquals(-1, manager.enqueue(outside));

        server.honourRange = false;
        long whole = enqueue("/norange.bin", "norange.bin");
        await(() -> status(whole) == 8);
        assertArrayEquals(large, Files.readAllBytes(new File(dir, "norange.bin").toPath()));
        // The probe learns that ranges are ignored, so one plain GET fetches the file.
        assertEquals(2, server.ranges("/norange.bin").size());
        assertNull(server.ranges("/norange.bin").get(1));
    }

    @Test
    public void queryFiltersByStatusAndDeleteRemovesTheTask() throws Exception {
        server.put("/a.bin", bytes(2000), "application/octet-stream");
        long done = enqueue("/a.bin", "a.bin");
        DownloadManager.Request mobileOnly = new DownloadManager.Request(Uri.parse(server.url("/b.bin")));
        mobileOnly.setDestinationDir(dir.getAbsolutePath(), "b.bin");
        long waiting = manager.enqueue(mobileOnly.setAllowedNetworkTypes(1));
        startService();
        await(() -> status(done) == 8 && status(waiting) == 64);

        DownloadManager.DownloadQuery successful = new DownloadManager.DownloadQuery();
        successful.status = 8;
        try (Cursor cursor = manager.query(successful)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(done, cursor.getLong(0));
        }
        DownloadManager.DownloadQuery waitingQuery = new DownloadManager.DownloadQuery();
        waitingQuery.status = 0x40 | 1;
        try (Cursor cursor = manager.query(waitingQuery)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(2, cursor.getInt(cursor.getColumnIndex("reason")));
        }

        assertEquals(1, manager.delete(waiting));
        assertEquals(-1, status(waiting));
        DownloadManagerService service = DownloadManagerService.instance;
        await(() -> service.downloads.get(waiting) == null);
        try (Cursor cursor = context.getContentResolver().query(DownloadUris.getContentUri(context), null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    @Test
    public void providerServesItsUrisAndRefusesUnknownColumnsAndPaths() throws Exception {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(server.url("/c.bin")));
        request.setDestinationDir(dir.getAbsolutePath(), "c.bin");
        request.headers.add(android.util.Pair.create("Cookie", "k=v"));
        long id = manager.enqueue(request);
        Uri item = Uri.withAppendedPath(DownloadUris.getContentUri(context), String.valueOf(id));
        assertEquals("content://com.telvano.aistran.apollo.downloads/all_downloads/" + id, item.toString());

        try (Cursor cursor = context.getContentResolver().query(item, new String[]{"status", "_data"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(190, cursor.getInt(0));
            assertEquals(new File(dir, "c.bin").getAbsolutePath(), cursor.getString(1));
        }
        Uri headers = Uri.withAppendedPath(item, "headers");
        try (Cursor cursor = context.getContentResolver().query(headers, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Cookie", cursor.getString(0));
            assertEquals("k=v", cursor.getString(1));
        }
        manager.resetHeaders(id);
        try (Cursor cursor = context.getContentResolver().query(headers, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("", cursor.getString(1));
        }

        assertNull(context.getContentResolver().query(item, null, "secret = 1", null, null));
        assertNull(context.getContentResolver().query(item, new String[]{"cookiedata"}, null, null, null));
        assertNull(context.getContentResolver().query(item, null, null, null, "useragent"));
        // An insert without destination, is_move_file or download_type takes their defaults.
        for (String left : new String[]{"destination", "is_move_file", "download_type"}) {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("uri", server.url("/e.bin"));
            values.put("destination", 5);
            values.put("is_move_file", false);
            values.put("download_type", 0);
            values.remove(left);
            assertNotNull(left, context.getContentResolver().insert(DownloadUris.getContentUri(context), values));
        }
        try {
            context.getContentResolver().update(item, new android.content.ContentValues(), "uid = 0", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            context.getContentResolver().openFileDescriptor(item, "w");
            fail();
        } catch (java.io.FileNotFoundException expected) {
        }
        android.content.ContentValues outside = new android.content.ContentValues();
        outside.put("_data", "/etc/passwd");
        context.getContentResolver().update(item, outside, null, null);
        try {
            context.getContentResolver().openFileDescriptor(item, "r");
            fail();
        } catch (java.io.FileNotFoundException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid filename"));
        }
    }

    @Test
    public void serviceRefreshesPendingRowsAndJobIsScheduledWhenIdle() throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        manager.ensureServiceRunning(false);
        assertEquals(DownloadServiceRef.JobService.class.getName(),
                scheduler.getPendingJob(2097187).getService().getClassName());

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(server.url("/d.bin")));
        request.setDestinationDir(dir.getAbsolutePath(), "d.bin");
        long id = manager.enqueue(request.setAllowedNetworkTypes(1));
        assertEquals(DownloadServiceRef.Service.class.getName(),
                shadowOf((android.app.Application) context).getNextStartedService().getComponent().getClassName());
        assertNull(scheduler.getPendingJob(2097187));
        assertEquals(1, status(id));

        startService();
        DownloadManagerService service = DownloadManagerService.instance;
        await(() -> service.downloads.get(id) != null && status(id) == 64);
    }

    @Test
    public void mediaMountResumesShortPiecesRunAgainAndTeardownDetachesTheService() throws Exception {
        assertTrue(new DownloadReceiver().createFilter().hasAction(android.content.Intent.ACTION_MEDIA_MOUNTED));

        DownloadTask task = new DownloadTask(context, new SystemHelper(context), null);
        List<Runnable> submitted = new ArrayList<>();
        task.executor = new java.util.concurrent.ThreadPoolExecutor(1, 1, 0, java.util.concurrent.TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable command) {
                submitted.add(command);
            }
        };
        DownloadTaskState.Progress short1 = new DownloadTaskState.Progress();
        short1.end = 99;
        short1.downloaded = 99;
        DownloadTaskState.Progress whole = new DownloadTaskState.Progress();
        whole.start = 100;
        whole.end = 199;
        whole.downloaded = 100;
        task.threadInfos = new ArrayList<>(List.of(short1, whole));
        task.startThreads();
        // A piece one byte short of its inclusive end runs again; a whole one is done.
        assertEquals(192, short1.status);
        assertEquals(200, whole.status);
        assertEquals(1, submitted.size());
        // A partly fetched task re-split into one piece from zero counts that piece's bytes only.
        task.currentBytes = 500;
        task.totalBytes = 1000;
        task.handler.handleMessage(task.handler.obtainMessage(3));
        task.threadInfos.get(0).downloaded = 1000;
        task.handler.handleMessage(task.handler.obtainMessage(2));
        assertEquals(1000, task.currentBytes);

        org.robolectric.android.controller.ServiceController<DownloadServiceRef.Service> controller =
                Robolectric.buildService(DownloadServiceRef.Service.class).create().startCommand(0, 1);
        controller.destroy();
        assertNull(DownloadManagerService.instance.service);
        assertNull(DownloadManagerService.instance.dispatcher.service);
    }

    @Test
    public void resumeOverAFullAnswerAndAFailedWriteWhileCancelling() throws Exception {
        // The saved 2000 bytes are there, but the server ignores Range and sends the whole file.
        byte[] data = bytes(5000);
        server.put("/r.bin", data, "application/octet-stream");
        server.honourRange = false;
        File file = new File(dir, "r.bin");
        dir.mkdirs();
        Files.write(file.toPath(), java.util.Arrays.copyOf(data, 2000));
        DownloadTask task = new DownloadTask(context, new SystemHelper(context), null);
        task.uri = server.url("/r.bin");
        task.filePath = file.getAbsolutePath();
        task.supportsRange = true;
        DownloadTaskState.Progress piece = new DownloadTaskState.Progress();
        piece.end = 4999;
        piece.downloaded = 2000;
        task.threadInfos = new ArrayList<>(List.of(piece));
        DownloadThread thread = new DownloadThread(context, new SystemHelper(context), task, StorageDirs.getInstance(context), piece);
        thread.doDownload();
        assertEquals("bytes=2000-", server.ranges("/r.bin").get(0));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // A write that keeps failing while the task is cancelled ends with 490 instead of spinning.
        task.status = 490;
        int[] code = {0};
        Thread writer = new Thread(() -> {
            try (java.io.RandomAccessFile readOnly = new java.io.RandomAccessFile(file, "r")) {
                thread.writeData(readOnly, new DownloadThread.RequestState(task, piece), new byte[8], 8);
            } catch (HttpException e) {
                code[0] = e.getCode();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
        writer.join(5000);
        assertEquals(490, code[0]);
    }

    @Test
    public void hlsPlaylistAndSegmentsAreDownloaded() throws Exception {
        byte[][] segments = {bytes(3000), bytes(4000), bytes(5000)};
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n#EXTINF:2.5,\nsegs/seg2.ts\n#EXT-X-ENDLIST\n";
        server.put("/hls/video.m3u8", playlist.getBytes("UTF-8"), "application/vnd.apple.mpegurl");
        server.put("/hls/seg0.ts", segments[0], "video/mp2t");
        server.put("/hls/seg1.ts", segments[1], "video/mp2t");
        server.put("/hls/segs/seg2.ts", segments[2], "video/mp2t");
        long id = enqueue("/hls/video.m3u8", "video.m3u8");
        startService();
        await(() -> status(id) == 8);

        File folder = new File(dir, "video");
        assertTrue(new File(folder, "video.m3u8").isFile());
        for (int i = 0; i < segments.length; i++) {
            assertArrayEquals(segments[i], Files.readAllBytes(new File(folder, i + ".mp4").toPath()));
        }
        try (Cursor cursor = context.getContentResolver().query(DownloadUris.getContentUri(context),
                new String[]{"video_duration", "remark"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("00:10", cursor.getString(0));
            assertTrue(cursor.getString(1).contains("\"index\":2"));
        }
    }
}
