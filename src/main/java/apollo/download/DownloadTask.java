/*
 * Tracks one download row from a content provider. TaskLoader copies the row's columns into the
 * public fields; the task then decides whether it may start, splits the missing bytes into ranged
 * pieces run on an executor, and merges the pieces' reports into one status. tryStart and
 * submitPending gate a start and register the task in DownloadQueue, and start either runs
 * DownloadStarter or resubmits stored pieces. Worker callbacks only post messages 1, 2 and 4 to
 * the handler, and sendCreateThreadsMessage posts message 3, so merging, progress writes and piece
 * creation run on the looper of the thread that built the task. Each merged state is written to
 * the row and broadcast inside the app with downloadInfo as the extra; for m3u8 playlists,
 * parseM3u8Playlist and switchToSegment store a remark for the current segment and reset the byte
 * counters.
 */
package apollo.download;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.NetworkUtils;
import download.DownloadTaskWrapper;
import policy.ConnectionPolicy;
import policy.ScheduleRule;
import playlist.M3u8Parser;
import playlist.PartSource;

/**
 * All state lives in public fields that TaskLoader, the handler and the start methods write
 * directly, and most of them mirror one column of the download row.
 */
public class DownloadTask {

    /**
     * Used for every provider write, for the app-scoped broadcasts and for the DownloadConstants
     * limits.
     */
    public Context context;

    /**
     * Supplies the active network, roaming state, the mobile size limit and the clock used for
     * lastmod stamps and retry timing.
     */
    public SystemHelper systemInfo;

    /**
     * Read from the "uri" column, passed to M3u8Parser and included in every DownloadReporter
     * call.
     */
    public String uri;

    /**
     * Whether to close integrity
     */
    public boolean noIntegrity;

    public String hint;

    /**
     * canResume only accepts a task whose value here is 4.
     */
    public int destination;

    public String originPath;

    public int visibility;

    /**
     * Compared against raw codes throughout: shouldStart, isErrorStatus and onStatusChanged each
     * branch on it. It is written to the "status" column by updateDatabase, writeStatusRecord,
     * start and submitPending.
     */
    public int status;

    /**
     * Stored in "numfailed". It grows on each failing piece report or recoverable error and is
     * compared with DownloadConstants.getRetryCount.
     */
    public int retryCount;

    /**
     * Retry Time
     */
    public long retryDelay;

    /**
     * Random jitter for the retry delay
     */
    public int jitter;

    /**
     * Last Update Time
     */
    public long lastUpdateTime;

    public String mimeType;

    /**
     * Last Modify Time
     */
    public long lastModified;

    /**
     * Start time
     */
    public long startTime;

    public String notificationExtras;

    public String cookieData;

    public String userAgent;

    public String referer;

    /**
     * file path
     */
    public String filePath;

    /**
     * Passed to getActiveNetworkInfo so the network check is made for this uid.
     */
    public int uid;

    /**
     * Row id appended to the content URI by getDownloadUri and used as the task's key in
     * DownloadQueue.
     */
    public long downloadId;

    /**
     * canResume requires zero here.
     */
    public int scanned;

    /**
     * When set, message 3 builds and stores the pieces but does not start them.
     */
    public boolean deleted;

    public String mediaProviderUri;

    /**
     * Is it public API
     */
    public boolean isPublicApi;

    /**
     * Bit mask matched against mapNetworkTypeFlag: 1 for mobile, 2 for Wi-Fi, and ~0 allows any
     * type.
     */
    public int allowedNetworkTypes;

    public boolean allowRoaming;

    public String title;

    public String description;

    public int bypassSizeLimit;

    /**
     * A value of 1 makes shouldStart refuse, whatever the status.
     */
    public int control;

    /**
     * Total bytes that have been downloaded
     */
    public long currentBytes;

    /**
     * File length
     */
    public long totalBytes;

    public String etag;

    /**
     * Progress of each download thread
     */
    public List<DownloadTaskState.Progress> threadInfos;

    /**
     * Current storage file information (multithreaded)
     */
    public String threadsMsg;

    /**
     * Written to "uri_location" by writeTaskInfo.
     */
    public String uriLocation;

    public int threadNum;

    /**
     * Passed to DownloadReporter on pause, failure and completion.
     */
    public int downloadType;

    /**
     * Built by ConnectionPolicy for m3u8 downloads; switchToSegment looks up its ScheduleRule from
     * this string.
     */
    public String remark;

    public String videoCover;

    public String videoDuration;

    public boolean moveFile;

    /**
     * Broadcast as the "extra_download_task_wrapper" extra. Status, bytes, HTTP code and failure
     * text are copied into it before broadcasts, and parseM3u8Playlist, resetThreads and
     * switchToSegment dereference it without a null check.
     */
    public DownloadTaskWrapper downloadInfo;

    /**
     * Set by the first submitPending call that finds it null; startThreads submits every runnable
     * piece to it.
     */
    public ExecutorService executor;

    /**
     * Whether the server supports range requests, so the file can be split
     */
    public boolean supportsRange = false;

    /**
     * m3u8 segments
     */
    public List<PartSource> m3u8Segments = new ArrayList<>();

    /**
     * Request header collection
     */
    public List<Pair<String, String>> headers = new ArrayList<>();

    /**
     * Whether the download starter is running
     */
    public boolean started = false;

    /**
     * Bytes downloaded before the current threads were created
     */
    public long baseBytes = 0;

    /**
     * Bytes at the last progress update
     */
    public long lastProgressBytes;

    /**
     * Handles thread callbacks
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Sum of the pieces' downloaded counts, filled by the loops in cases 1 and 2.
            long allBytes = 0;
            switch (msg.what) {
                // Single-Thread Task Status Change
                case 1:
                    // Posted by onChunkStatusChange: the piece travels in the Bundle and the error
                    // text in obj.
                    Bundle bundle = msg.getData();
                    DownloadTaskState.Progress statusBean = (DownloadTaskState.Progress) bundle.getSerializable("status_change_bean");
                    // A message without a piece returns here, before the DownloadQueue removal at
                    // the end, so the task stays registered.
                    if (statusBean == null) {
                        return;
                    }

                    if (downloadInfo != null) {
                        downloadInfo.httpCode = statusBean.httpCode;
                    }
                    int tempStatus = statusBean.status;
                    String errMsg = (String) msg.obj;
                    // Set only when every piece reports an error status; it then skips the queue,
                    // retry and completion merging below.
                    boolean retryDownload = false;

                    // These codes become the task status directly. The row is written only on a
                    // change, and other status messages still queued are discarded, so piece
                    // reports waiting behind this one do not override it.
                    switch (tempStatus) {
                        case 193:
                        case 490:
                        case 195:
                        case 499:
                        case 198:
                        case 199:
                            if (status != tempStatus) {
                                status = tempStatus;
                                updateDatabase(errMsg);
                            }
                            handler.removeMessages(1);
                            break;
                        default:
                            // An error status, or 194, counts as one retry. A positive retryAfter
                            // from the piece replaces retryDelay, which getNextRetryTime then uses
                            // instead of the backoff.
                            if (isErrorStatus(tempStatus) || tempStatus == 194) {
                                retryCount++;
                                if (statusBean.retryAfter > 0) {
                                    // Use the retry delay reported by the thread
                                    retryDelay = statusBean.retryAfter;
                                }
                                // Retry Count
                                if (retryCount >= DownloadConstants.getRetryCount(context)) {
                                    // Once the count reaches the limit, status 496 is written once
                                    // and queued status messages are dropped. Example: with a
                                    // limit of 5, the fifth failing report stops the task, and the
                                    // break leads to its removal from DownloadQueue.
                                    if (status != 496) {
                                        status = 496;
                                        updateDatabase(errMsg);
                                    }
                                    handler.removeMessages(1);
                                    break;
                                }
                            }

                            // Handling multi-threaded tasks
                            if (threadInfos == null) {
                                // Without a piece list the message is dropped and the task stays
                                // in DownloadQueue.
                                return;
                            }
                            // The flags gather the worst state over all pieces: any 192 wins, then
                            // any 194 or error, then all-200 completion. If none applies, for
                            // example pieces at 200 and 193, the status is left as it was.
                            boolean allComplete = true;
                            boolean containsRetry = false;
                            boolean containsQueue = false;
                            int errCount = 0;
                            for (DownloadTaskState.Progress progress : threadInfos) {
                                allBytes += progress.downloaded;
                                int tempEndStatus = progress.status;
                                if (tempEndStatus != 200) {
                                    allComplete = false;
                                }
                                if (isErrorStatus(tempEndStatus)) {
                                    errCount++;
                                    containsRetry = true;
                                }
                                // This is tested inside the loop, so it can only hold at the last
                                // piece after all pieces were errors. The task then takes that
                                // last piece's code. With an empty list the loop does not run,
                                // allComplete stays true and the status becomes 200.
                                if (errCount == threadInfos.size()) {
                                    status = progress.status;
                                    retryDownload = true;
                                    break;
                                }
                                if (progress.status == 194) {
                                    // retry
                                    containsRetry = true;
                                }
                                if (progress.status == 192) {
                                    containsQueue = true;
                                }
                            }
                            // Example: pieces at 200, 192 and 490 give 192, because 490 is not an
                            // error status here. Pieces at 200, 500 and 200 give 194.
                            if (!retryDownload) {
                                if (allComplete) {
                                    status = 200;
                                    // Another piece's last progress message may still be queued
                                    // behind this one, so the total is summed from the pieces.
                                    currentBytes = allBytes + baseBytes;
                                }
                                if (containsQueue) {
                                    status = 192;
                                } else if (containsRetry) {
                                    status = 194;
                                }
                            }
                            // The row is written on every merged report in this branch, even when
                            // the status did not change.
                            updateDatabase(errMsg);
                            // While any piece is still at 192 the handler returns, keeping later
                            // status messages and the task's place in DownloadQueue. Otherwise the
                            // pending status messages are dropped and the task is removed.
                            if (status == 192) {
                                return;
                            } else {
                                handler.removeMessages(1);
                            }
                            break;
                    }
                    break;

                // Multi-threaded task progress updates
                case 2:
                    // Posted by onProgressUpdate. Without pieces there is nothing to sum.
                    if (threadInfos == null) {
                        return;
                    }
                    for (DownloadTaskState.Progress progress : threadInfos) {
                        allBytes += progress.downloaded;
                    }
                    // Recomputed from all pieces on every message, so a burst of queued progress
                    // messages only repeats the same sum.
                    currentBytes = allBytes + baseBytes;

                    // Data update notification
                    if (System.currentTimeMillis() - lastUpdateTime > 1000 && currentBytes - lastProgressBytes > 4096) {
                        ContentValues threadsUpdate = new ContentValues();
                        threadsUpdate.put("threads_msg", DownloadTaskState.encode(threadInfos));
                        threadsUpdate.put("current_bytes", currentBytes);
                        context.getContentResolver().update(getDownloadUri(), threadsUpdate, null, null);
                        if (downloadInfo != null) {
                            downloadInfo.totalBytes = totalBytes;
                            downloadInfo.currentBytes = currentBytes;
                            downloadInfo.fileName = filePath;
                            downloadInfo.url = uri;
                        }

                        broadcastAction("download_progress_changed");

                        lastUpdateTime = System.currentTimeMillis();
                        lastProgressBytes = currentBytes;
                    }
                    // The task stays in DownloadQueue during progress updates.
                    return;

                // Start creating threads
                case 3:
                    // Posted by sendCreateThreadsMessage. Bytes already on disk become the base,
                    // so the new pieces' counts start from zero on top of them.
                    baseBytes = currentBytes;
                    started = false;
                    threadInfos = new ArrayList<>();
                    // Only the bytes still missing are split. Example: totalBytes 10,000,000,
                    // currentBytes 2,000,000 and four running slots give a step of 2,000,000 and
                    // ranges 2,000,000-3,999,999, 4,000,000-5,999,999, 6,000,000-7,999,999 and
                    // 8,000,000-9,999,999. The last range ends at the last byte and absorbs the
                    // remainder of the integer division.
                    long step = (totalBytes - currentBytes) / DownloadConstants.getMaxRunning(context);
                    // A single whole-file piece is used when there is no range support, the step
                    // is zero or less, the file is at most 1,048,576 bytes, or the policy blocks
                    // splitting for this type or path. With totalBytes 0 that piece gets end -1,
                    // which startThreads treats as having no known end.
                    if (!supportsRange || step <= 0 || totalBytes <= 1024 * 1024
                            || ConnectionPolicy.HELPER.isSplitBlocked(mimeType, filePath)) {
                        DownloadTaskState.Progress progress = new DownloadTaskState.Progress();
                        progress.start = 0;
                        progress.end = totalBytes - 1;
                        progress.index = 0;
                        progress.status = 192;
                        threadInfos.add(progress);
                        // This piece fetches the file again from zero, so no earlier bytes count.
                        baseBytes = 0;
                    } else {
                        // The slot count, the last-slot test and the step each call getMaxRunning,
                        // so the ranges only tile the missing bytes if it returns the same value
                        // on every call.
                        for (int i = 0; i < DownloadConstants.getMaxRunning(context); i++) {
                            DownloadTaskState.Progress progress = new DownloadTaskState.Progress();
                            progress.start = currentBytes + step * i;
                            progress.end = (i == DownloadConstants.getMaxRunning(context) - 1) ? totalBytes - 1 : (currentBytes + step * (i + 1) - 1);
                            progress.index = i;
                            progress.status = 192;
                            threadInfos.add(progress);
                        }
                    }
                    // The new ranges, size, range flag and location are stored before any thread
                    // starts, so a later load can rebuild threadInfos from "threads_msg".
                    writeTaskInfo();
                    lastProgressBytes = 0;
                    // Returning keeps the task registered while the threads run. With status 490
                    // or a deleted row the pieces are stored but not started, and the break
                    // removes the task from DownloadQueue.
                    if (status != 490 && !deleted) {
                        startThreads();
                        return;
                    }
                    break;

                // Handling Network Exceptions
                case 4:
                    // Posted by sendError: arg1 carries the status, arg2 the HTTP code and obj the
                    // message.
                    int netErrorStatus = msg.arg1;
                    int httpCode = msg.arg2;
                    String errorMessage = (String) msg.obj;
                    if (downloadInfo != null) {
                        downloadInfo.httpCode = httpCode;
                        downloadInfo.failMsg = errorMessage;
                    }
                    // Clearing the flag lets tryStart submit the task again later.
                    started = false;
                    boolean retryAfter = false;
                    // For a recoverable error, a network that fails getNetworkState gives 195
                    // without counting a retry. Otherwise a retry is counted and 194 is chosen
                    // while under the limit. Example: limit 5 and retryCount 4 become 5, which is
                    // not below the limit, so the raw error status is used.
                    if (DownloadThread.isRecoverableError(netErrorStatus)) {
                        if (getNetworkState() != StartResult.OK) {
                            status = 195;
                        } else {
                            retryCount++;
                            if (retryCount < DownloadConstants.getRetryCount(context)) {
                                status = 194;
                                retryAfter = true;
                            }
                        }
                    }

                    // The test reads the current status, so a task already at 195 keeps 195 even
                    // for an error that is not recoverable.
                    if (!retryAfter && status != 195) {
                        status = netErrorStatus;
                    }

                    // writeStatusRecord stores path, type, hint and uri but not bytes or pieces;
                    // onStatusChanged then broadcasts and reports.
                    writeStatusRecord(errorMessage);
                    onStatusChanged(errorMessage);
                    break;

                default:
                    return;
            }
            // Release the task from the running set
            DownloadQueue.getInstance().remove(downloadId);
        }
    };

    public List pendingList = null;

    /**
     * Only context and systemInfo are kept. Each task draws its own jitter, so tasks with equal
     * retry counts get different backoff delays.
     */
    public DownloadTask(Context context, SystemHelper systemInfo, ManagerCallback callback) {
        this.context = context;
        this.systemInfo = systemInfo;
        jitter = new java.util.Random().nextInt(1001);
    }

    /**
     * Check network status
     */
    public StartResult getNetworkState() {
        // Checks run in order (connected, not blocked, roaming allowed, then network type and size
        // through checkTypeAllowed), and the first failing check decides the result.
        NetworkInfo info = systemInfo.getActiveNetworkInfo(uid);
        /* network is not available. */
        if (info == null || !info.isConnected()) {
            return StartResult.NO_CONNECTION;
        }
        if (NetworkInfo.DetailedState.BLOCKED.equals(info.getDetailedState())) {
            return StartResult.BLOCKED;
        }

        // Roaming only blocks a public-API task whose allowRoaming is false.
        if (systemInfo.isMobileRoaming() && !isRoamingAllowed()) {
            return StartResult.CANNOT_USE_ROAMING;
        }
        return checkTypeAllowed(info.getType());
    }

    /**
     * Update DB
     */
    public final void writeStatusRecord(String errMsg) {
        // Used by message 4. It writes status, path, MIME type, retry count and delay, hint and
        // uri, and leaves bytes and "threads_msg" untouched.
        final ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("_data", filePath);
        values.put("mimetype", mimeType);
        if (status == 200) {
            values.put("lastmod", systemInfo.currentTimeMillis());
        }
        // The 194 stamp is kept in memory only; it is not added to the values, and
        // getNextRetryTime measures the retry wait from it.
        if (status == 194) {
            lastModified = systemInfo.currentTimeMillis();
        }
        values.put("numfailed", retryCount);
        values.put("method", retryDelay);
        values.put("hint", hint);
        values.put("uri", uri);
        // An empty message writes no "errorMsg" column, so any text stored earlier stays in the
        // row.
        if (!TextUtils.isEmpty(errMsg)) {
            values.put("errorMsg", errMsg);
        }
        context.getContentResolver().update(getDownloadUri(), values, null, null);
    }

    /**
     * Content URI of this download
     */
    public Uri getDownloadUri() {
        // Every provider write in this class targets this row, so downloadId must be loaded before
        // any of them.
        return ContentUris.withAppendedId(DownloadUris.getContentUri(context), downloadId);
    }

    /**
     * Outcome of the pre-start checks. Callers here only compare with OK, and any other value
     * blocks a start or sets status 195.
     */
    public enum StartResult {
        OK, NO_CONNECTION, UNUSABLE_DUE_TO_SIZE, RECOMMENDED_UNUSABLE_DUE_TO_SIZE,
        CANNOT_USE_ROAMING, TYPE_DISALLOWED_BY_REQUESTOR, BLOCKED,
    }

    /**
     * Unknown sizes and Wi-Fi always pass. Otherwise a null getMaxBytes means no limit. Example:
     * 200,000,000 bytes on mobile with a 100,000,000-byte limit gives UNUSABLE_DUE_TO_SIZE.
     */
    public final StartResult checkSizeLimit(int networkType) {
        if (totalBytes <= 0 || networkType == ConnectivityManager.TYPE_WIFI) {
            return StartResult.OK;
        }
        Long maxBytesOverMobile = systemInfo.getMaxBytes();
        if (maxBytesOverMobile != null && totalBytes > maxBytesOverMobile) {
            return StartResult.UNUSABLE_DUE_TO_SIZE;
        }
        return StartResult.OK;
    }

    /**
     * Update Download DB
     */
    public final void updateDatabase(String errMsg) {
        // Used by message 1. It writes status, bytes, retry count and delay, the piece list and
        // any error text, then calls onStatusChanged, so the row is updated before the broadcast
        // goes out.
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", status);

        if (status == 200) {
            contentValues.put("lastmod", systemInfo.currentTimeMillis());
        }

        if (status == 194) {
            lastModified = systemInfo.currentTimeMillis();
        }

        contentValues.put("current_bytes", currentBytes);

        // When the server gave no size, a finished download records the bytes it received as its
        // total.
        if (totalBytes <= 0 && status == 200) {
            contentValues.put("total_bytes", currentBytes);
        }

        contentValues.put("numfailed", retryCount);
        contentValues.put("method", retryDelay);
        // Without range support, the stored and in-memory thread lists are emptied. The next
        // start then goes through DownloadStarter again.
        if (!supportsRange && status != 192) {
            contentValues.put("threads_msg", "");
            if (threadInfos != null) {
                threadInfos.clear();
            }
        } else {
            // With range support, or while the status is 192, the current pieces are kept so a
            // later start can resume them.
            contentValues.put("threads_msg", DownloadTaskState.encode(threadInfos));
        }
        if (!TextUtils.isEmpty(errMsg)) {
            contentValues.put("errorMsg", errMsg);
        }
        context.getContentResolver().update(getDownloadUri(), contentValues, null, null);
        onStatusChanged(errMsg);
    }

    /**
     * Puts "<index>.mp4" in the directory of filePath. Example: "/data/dl/video.m3u8" and index 3
     * give "/data/dl/3.mp4". It returns "" when the path has no slash, starts with its only slash,
     * or ends with a slash.
     */
    public final String buildPieceFilePath(int pieceIndex) {
        int lastSlashIndex = filePath.lastIndexOf("/");
        if (lastSlashIndex > 0 && lastSlashIndex < filePath.length() - 1) {
            return filePath.substring(0, lastSlashIndex) + "/" + pieceIndex + ".mp4";
        } else {
            return "";
        }
    }

    /**
     * Reads one download row from a cursor that the caller positions and closes. createTask builds
     * a new task, and populateTask refreshes the changeable columns of an existing one.
     */
    public static class TaskLoader {

        public ContentResolver resolver;

        public Cursor cursor;

        public TaskLoader(ContentResolver resolver, Cursor cursor) {
            this.resolver = resolver;
            this.cursor = cursor;
        }

        /**
         * Fields are loaded before headers because loadHeaders builds its URI from the downloadId
         * that loadTaskFields sets.
         */
        public DownloadTask createTask(Context context, SystemHelper systemInfo, ManagerCallback callback) throws JSONException {
            DownloadTask task = new DownloadTask(context, systemInfo, callback);
            loadTaskFields(task);
            loadHeaders(task);
            return task;
        }

        /**
         * Refreshes columns that can change while the task exists. The in-memory status is
         * replaced only when it is not 190, 192 or 200, so the handler's view of a pending,
         * running or finished task is kept over the row.
         */
        public void populateTask(DownloadTask task) throws JSONException {
            // 1st chunk of writable data
            task.control = getColumnInt("control");
            task.deleted = getColumnInt("deleted") == 1;
            task.allowedNetworkTypes = getColumnInt("allowed_network_types");

            // updated scan status
            task.scanned = getColumnInt("scanned");

            task.visibility = getColumnInt("visibility");
            task.title = getColumnString("title");
            task.hint = getColumnString("hint");
            task.retryCount = getColumnInt("numfailed");
            task.threadsMsg = getColumnString("threads_msg");
            task.referer = getColumnString("referer");
            task.threadNum = getColumnInt("download_thread_num");
            task.downloadType = getColumnInt("download_type");
            task.originPath = getColumnString("origin_path");
            task.remark = getColumnString("remark");
            task.videoCover = getColumnString("video_cover");
            task.videoDuration = getColumnString("video_duration");
            // The stored segment list is parsed again on every refresh and replaces the in-memory
            // list.
            task.m3u8Segments = ConnectionPolicy.HELPER.parseSegments(getColumnString("m3u8_list")).toList();
            task.moveFile = getColumnInt("is_move_file") == 1;
            // While the task runs at 192 the path is kept, and otherwise only a non-empty "_data"
            // replaces it.
            if (task.status != 192) {
                String data = getColumnString("_data");
                if (!TextUtils.isEmpty(data)) {
                    task.filePath = data;
                }
            }

            // 2nd chunk of update status
            if (task.status != 190 && task.status != 192
                    && task.status != 200) {
                task.status = getColumnInt("status");
            }

            // Pushes the refreshed fields into the broadcast wrapper.
            if (task.downloadInfo != null) {
                task.downloadInfo.updateFrom(task);
            }
        }

        /**
         * Replaces the headers with the rows of "<row uri>/headers". Any exception, including a
         * null cursor or a missing column, is swallowed and keeps whatever rows were added before
         * it; the cursor is closed in finally.
         */
        public final void loadHeaders(DownloadTask task) {
            task.headers.clear();
            Uri headerUri = Uri.withAppendedPath(task.getDownloadUri(), "headers");
            Cursor headerCursor = resolver.query(headerUri, null, null, null, null);
            try {
                int headerIndex = headerCursor.getColumnIndexOrThrow("header");
                int valueIndex = headerCursor.getColumnIndexOrThrow("value");
                // On an empty cursor, moveToFirst leaves isAfterLast true, so no header is added.
                for (headerCursor.moveToFirst(); !headerCursor.isAfterLast(); headerCursor.moveToNext()) {
                    addHeader(task, headerCursor.getString(headerIndex), headerCursor.getString(valueIndex));
                }
            } catch (Exception e) {
                //ignore
            } finally {
                if (headerCursor != null) {
                    try {
                        headerCursor.close();
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
        }

        /**
         * Full load of a row into a new task. Columns that the cursor lacks make
         * getColumnIndexOrThrow throw, and the load stops there.
         */
        public void loadTaskFields(DownloadTask task) throws JSONException {
            task.downloadId = getColumnLong("_id");
            task.uri = getColumnString("uri");
            task.noIntegrity = getColumnInt("no_integrity") == 1;
            task.hint = getColumnString("hint");
            task.filePath = getColumnString("_data");
            task.mimeType = getColumnString("mimetype");
            task.destination = getColumnInt("destination");
            task.visibility = getColumnInt("visibility");
            task.status = getColumnInt("status");

            task.retryCount = getColumnInt("numfailed");
            // The "method" column holds retryDelay, and only its low 28 bits are kept.
            task.retryDelay = getColumnLong("method") & 0x0FFFFFFFL;
            // A stamp already set in memory survives reloads; startTime is copied only on this
            // first fill.
            if (task.lastModified == 0) {
                task.lastModified = getColumnLong("lastmod");
                task.startTime = task.lastModified;
            }
            task.notificationExtras = getColumnString("notificationextras");
            task.cookieData = getColumnString("cookiedata");
            task.userAgent = getColumnString("useragent");
            task.referer = getColumnString("referer");
            task.totalBytes = getColumnLong("total_bytes");
            task.currentBytes = getColumnLong("current_bytes");
            task.etag = getColumnString("etag");
            task.uid = getColumnInt("uid");
            task.scanned = getColumnInt("scanned");
            task.deleted = getColumnInt("deleted") == 1;
            task.mediaProviderUri = getColumnString("mediaprovider_uri");
            task.isPublicApi = getColumnInt("is_public_api") != 0;
            task.allowedNetworkTypes = getColumnInt("allowed_network_types");
            task.allowRoaming = getColumnInt("allow_roaming") != 0;
            task.title = getColumnString("title");
            task.description = getColumnString("description");
            task.bypassSizeLimit = getColumnInt("bypass_recommended_size_limit");

            String threadsMsg = getColumnString("threads_msg");
            // parseThreads receives the task's current list together with the stored string and
            // its result becomes the piece list.
            task.threadInfos = DownloadTaskState.parseThreads(task.threadInfos, threadsMsg);
            task.threadsMsg = getColumnString("threads_msg");
            task.threadNum = getColumnInt("download_thread_num");
            task.downloadType = getColumnInt("download_type");
            task.originPath = getColumnString("origin_path");
            task.moveFile = getColumnInt("is_move_file") == 1;
            task.remark = getColumnString("remark");
            task.videoCover = getColumnString("video_cover");
            task.videoDuration = getColumnString("video_duration");
            task.m3u8Segments = ConnectionPolicy.HELPER.parseSegments(getColumnString("m3u8_list")).toList();
            // Is split
            task.supportsRange = getColumnInt("is_support_range") == 1;
            // The lock taken here is the TaskLoader instance, not the task.
            synchronized (this) {
                task.control = getColumnInt("control");
            }
            // The wrapper is created after every other field is set and replaces any earlier
            // wrapper on each load.
            task.downloadInfo = new DownloadTaskWrapper(task);
        }

        /**
         * Duplicate header names are kept in the order they arrive.
         */
        public final void addHeader(DownloadTask task, String header, String value) {
            task.headers.add(Pair.create(header, value));
        }

        /**
         * Returns a String value for a column, or null if it is empty.
         */
        public final String getColumnString(String column) {
            // A column absent from the cursor throws IllegalArgumentException from
            // getColumnIndexOrThrow.
            int index = cursor.getColumnIndexOrThrow(column);
            String data = cursor.getString(index);

            return TextUtils.isEmpty(data) ? null : data;
        }

        /**
         * Returns an integer value for a column.
         */
        public final Integer getColumnInt(String column) {
            return cursor.getInt(cursor.getColumnIndexOrThrow(column));
        }

        /**
         * Returns a long value for a column.
         */
        public final Long getColumnLong(String column) {
            return cursor.getLong(cursor.getColumnIndexOrThrow(column));
        }
    }
    /*---------------------------下载部分----------------------------*/

    /**
     * Multi-threaded initiation
     */
    public void start() {
        // Without stored pieces the task starts fresh through DownloadStarter after a network
        // check; with pieces it resubmits those that are unfinished. In both paths the row is then
        // set to 192.
        ContentValues threadsUpdate = new ContentValues();
        if (threadInfos == null || threadInfos.size() == 0) {
            // First Download Get Network Information
            StartResult startResult = getNetworkState();
            // A failed check posts message 4 with status 495 and returns before the row or wrapper
            // is marked 192.
            if (startResult != StartResult.OK) {
                sendError(495, -1, "network unavailable");
                return;
            }
            started = true;
            // The flag is raised before DownloadStarter runs, so a concurrent tryStart sees the
            // task as running.
            new DownloadStarter(context, this, StorageDirs.getInstance(context)).start();
        } else {
            startThreads();
        }
        // This write happens after startThreads has already submitted the pieces; on a fresh start
        // it encodes the list as it is before any pieces exist.
        threadsUpdate.put("threads_msg", DownloadTaskState.encode(threadInfos));
        status = 192;
        threadsUpdate.put("status", 192);
        context.getContentResolver().update(getDownloadUri(), threadsUpdate, null, null);
        if (downloadInfo != null) {
            downloadInfo.status = status;
        }
        broadcastAction("download_start");
    }

    public boolean canResume() {
        // All three conditions must hold: scanned 0, destination 4, and a status DownloadUris
        // accepts as resumable.
        if (scanned == 0 && destination == 4
                && DownloadUris.isResumable(status)) {
            return true;
        }
        return false;
    }

    /**
     * Any code outside the nine listed counts as an error, including 495, 496 and 0. Note that 490
     * and 499 are not errors here, although onStatusChanged reports 499 as a failure.
     */
    public final boolean isErrorStatus(int status) {
        return (status != 192
                && status != 200
                && status != 194
                && status != 193
                && status != 195
                && status != 490
                && status != 499
                && status != 198
                && status != 190);
    }

    /**
     * Tasks outside the public API may roam in every case.
     */
    public final boolean isRoamingAllowed() {
        if (isPublicApi) {
            return allowRoaming;
        } else {
            return true;
        }
    }

    /**
     * For public-API tasks the network's flag must be in the mask unless the mask is ~0. Example:
     * mask 2 on mobile gives flag 1, and 1 & 2 = 0 is disallowed. Types other than Wi-Fi and
     * mobile map to 0 and fail any mask except ~0. The size check follows.
     */
    public final StartResult checkTypeAllowed(int networkType) {
        if (isPublicApi) {
            /* check whether the requestor has allowed this type */
            boolean isAllAllow = allowedNetworkTypes == ~0;
            int flag = mapNetworkTypeFlag(networkType);
            if (!isAllAllow && (flag & allowedNetworkTypes) == 0) {
                return StartResult.TYPE_DISALLOWED_BY_REQUESTOR;
            }
        }
        return checkSizeLimit(networkType);
    }

    /**
     * Bit values match allowedNetworkTypes: 1 for mobile, 2 for Wi-Fi, and 0 for every other type.
     */
    public final int mapNetworkTypeFlag(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_MOBILE:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Create Threads Message
     */
    public void sendCreateThreadsMessage() {
        // Piece creation runs as message 3 on the handler's looper rather than on the caller's
        // thread.
        handler.sendEmptyMessage(3);
    }

    /**
     * Parses the m3u8 playlist and stores the first segment as the current remark.
     */
    public void parseM3u8Playlist() throws JSONException {
        // Parses the playlist, sums its segment durations, stores the first segment as the remark,
        // and resets the byte counters so the download begins at segment 0. A null result changes
        // nothing.
        ContentValues threadsUpdate = new ContentValues();
        M3u8Parser parser = new M3u8Parser();
        List pieces = parser.parse(uri, filePath);
        if (pieces == null) {
            return;
        }
        float duration = 0f;
        for (Object object : pieces) {
            PartSource m3u8Piece = (PartSource) object;
            duration += m3u8Piece.getDuration();
        }

        ConnectionPolicy.Helper policy = ConnectionPolicy.HELPER;
        // The cast applies before the multiplication, so fractional seconds are dropped first.
        // Example: a 12.7 s total becomes 12, then 12000.
        long seconds = (long) duration * 1000;
        String durationStr = policy.formatDuration(seconds);

        int segmentSize = pieces.size();
        String remarkString = policy.buildRemark(
                ((PartSource) pieces.get(0)).getUrl(),
                buildPieceFilePath(0), 0, 0, segmentSize);
        String listStr = policy.serializeSegments(pieces);
        threadsUpdate.put("remark", remarkString);
        threadsUpdate.put("m3u8_list", listStr);
        // Stored pieces and progress are cleared in the row as well as in memory, so the next
        // start builds fresh pieces.
        threadsUpdate.put("threads_msg", "");
        threadsUpdate.put("current_bytes", 0);
        threadsUpdate.put("video_duration", durationStr);
        context.getContentResolver().update(getDownloadUri(), threadsUpdate, null, null);
        this.remark = remarkString;
        this.m3u8Segments = pieces;
        // downloadInfo must already exist, which loadTaskFields ensures.
        downloadInfo.extraTag = remarkString;
        this.currentBytes = 0L;
        downloadInfo.currentBytes = 0;
        baseBytes = 0;
    }

    /**
     * Stores the current size and rewinds every piece to start 0, end totalBytes and nothing
     * downloaded, so startThreads runs them all again. The wrapper must already exist.
     */
    public void resetThreads() {
        downloadInfo.totalBytes = totalBytes;
        ContentValues values = new ContentValues();
        values.put("total_bytes", totalBytes);
        context.getContentResolver().update(getDownloadUri(), values, null, null);
        if (threadInfos != null) {
            for (DownloadTaskState.Progress thread : threadInfos) {
                thread.downloaded = 0;
                thread.start = 0;
                thread.end = totalBytes;
            }
        }
    }

    /**
     * Example: a piece 0–999 with 1000 bytes downloaded is marked 200 without a thread; with 600
     * downloaded it is set to 192 and submitted. The executor comes from submitPending.
     */
    public final void startThreads() {
        for (DownloadTaskState.Progress threadInfo : threadInfos) {
            // A piece runs again when it is short of end - start + 1 bytes, has nothing downloaded, or
            // has no known end. Otherwise it is marked complete. Requires executor and threadInfos
            // to be set.
            if ((threadInfo.downloaded < threadInfo.end - threadInfo.start + 1)
                    || threadInfo.downloaded <= 0 || threadInfo.end <= 0) {
                threadInfo.status = 192;
                // Each thread receives this task for its callbacks and the piece object it
                // updates.
                DownloadThread downloadThread = DownloadThreadFactory.create(context, systemInfo, this, StorageDirs.getInstance(context), threadInfo);
                executor.submit(wrapTask(downloadThread));
            } else {
                threadInfo.status = 200;
            }
        }
    }

    /**
     * Returns its argument unchanged, holding the task's lock, which tryStart and tryEnqueue also
     * use.
     */
    public final synchronized DownloadThread wrapTask(DownloadThread downloadThread) {
        return downloadThread;
    }

    public final void writeTaskInfo() {
        // Stores what a start learned about the file. Etag and MIME type are only written when
        // non-null, so stored values are not cleared by a missing header.
        ContentValues values = new ContentValues();
        values.put("_data", filePath);
        values.put("hint", hint);
        if (etag != null) {
            values.put("etag", etag);
        }
        if (mimeType != null) {
            values.put("mimetype", mimeType);
        }
        values.put("is_support_range", supportsRange);
        values.put("total_bytes", totalBytes);
        values.put("uri_location", uriLocation);
        values.put("threads_msg", DownloadTaskState.encode(threadInfos));
        context.getContentResolver().update(getDownloadUri(), values, null, null);
    }

    /**
     * Moves the remark to the segment after index and resets progress for it. Nothing happens
     * without a ScheduleRule for the current remark, without segments, or when index is already
     * the last segment.
     */
    public void switchToSegment(int index) throws JSONException {
        ConnectionPolicy.Helper policy = ConnectionPolicy.HELPER;
        ScheduleRule rule = policy.findRule(remark);
        if (rule == null || m3u8Segments.size() == 0) {
            return;
        }
        // Example: with 4 segments, index 3 returns and index 2 moves to segment 3.
        if (index >= m3u8Segments.size() - 1) {
            return;
        }
        int nextIndex = index + 1;

        // The next start size is the finished segment's size (totalBytes if known, else
        // currentBytes) plus the rule's offset. Example: 5,000,000 plus an offset of 10,000,000
        // gives 15,000,000.
        long baseSize = totalBytes > 0 ? totalBytes : currentBytes;
        long nextStartSize = baseSize + rule.getOffset();

        String newRemark = policy.buildRemark(
                m3u8Segments.get(nextIndex).getUrl(),
                buildPieceFilePath(nextIndex),
                nextStartSize, nextIndex, m3u8Segments.size());
        ContentValues contentValues = new ContentValues();
        contentValues.put("remark", newRemark);
        // As in parseM3u8Playlist, clearing pieces and bytes makes the next start fetch the new
        // segment from zero.
        contentValues.put("threads_msg", "");
        contentValues.put("current_bytes", 0);
        context.getContentResolver().update(getDownloadUri(), contentValues, null, null);
        remark = newRemark;
        downloadInfo.extraTag = remark;
        currentBytes = 0L;
        downloadInfo.currentBytes = 0;
        baseBytes = 0L;
        broadcastAction("download_progress_changed");
    }

    /**
     * Queues message 4 so the error is applied on the handler's looper.
     */
    public void sendError(int status, int httpStatus, String errMsg) {
        handler.sendMessage(handler.obtainMessage(4, status, httpStatus, errMsg));
    }

    /**
     * A JSON extraTag holding "pieceList" is normalised by the policy and kept in its new form on
     * the wrapper. Text that does not parse as JSON is sent as it is.
     */
    public void broadcastAction(String action) {
        if (downloadInfo != null) {
            String extraTag = downloadInfo.extraTag;
            if (!TextUtils.isEmpty(extraTag)) {
                try {
                    JSONObject object = new JSONObject(extraTag);
                    if (object.has("pieceList")) {
                        String newExtra = ConnectionPolicy.HELPER.normalizeExtra(extraTag);
                        downloadInfo.extraTag = newExtra;
                    }
                } catch (Exception e) {
                    // a tag that is not JSON is broadcast unchanged
                }
            }
        }
        Intent intent = new Intent(action);
        intent.putExtra("extra_download_task_wrapper", downloadInfo);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Progress Callback
     */
    public void onProgressUpdate(DownloadTaskState.Progress progress) {
        // Only the code is posted; case 2 reads the downloaded counts straight from the Progress
        // objects held in threadInfos.
        handler.sendEmptyMessage(2);
    }

    /**
     * Download status change callback
     */
    public void onChunkStatusChange(DownloadTaskState.Progress threadInfo, String errMsg) {
        // The piece goes into the Bundle under the key that case 1 reads, and the error text goes
        // in obj.
        Message msg = handler.obtainMessage(1, errMsg);
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_change_bean", threadInfo);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /*--------------------------- SYNCHRONIZE ACTIONS ----------------------------*/

    /**
     * start downloading
     * attempt to start the current task
     */
    public boolean tryStart(ExecutorService executor) {
        // Shares the task lock with tryEnqueue. A task already in DownloadQueue, or one whose
        // starter is running, returns true without being submitted again.
        synchronized (this) {
            // already running or being started
            if (DownloadQueue.getInstance().contains(downloadId) || started) {
                return true;
            }
            //Waiting state, preparing to start download logic.
            return submitPending(executor);
        }
    }

    public long getNextRetryTime(long now) {
        // With no retries yet the task is due now. Otherwise the delay is retryDelay when positive,
        // else a backoff growing with the retry count. Example: getMaxTaskCount 3, jitter 500 and
        // retryCount 2 give 3 × 1500 × 2 = 9000 ms after lastModified.
        return retryCount == 0 ? now : lastModified + (retryDelay > 0 ? retryDelay :
                (DownloadConstants.getMaxTaskCount() * (1000 + jitter) * retryCount));
    }

    /**
     * Marks the task as pending and registers it when it may start now
     */
    public final boolean submitPending(ExecutorService executor) {
        // The first executor passed in is kept; later ones are ignored.
        boolean mayStart;
        if (this.executor == null) {
            this.executor = executor;
        }
        mayStart = shouldStart();
        if (mayStart) {
            // The 190 write happens only on a change, while the broadcast and the DownloadQueue
            // add happen on every successful call. A refused start changes nothing but the
            // executor.
            if (status != 190) {
                status = 190;
                ContentValues values = new ContentValues();
                values.put("status", status);
                context.getContentResolver().update(getDownloadUri(), values, null, null);
            }
            if (downloadInfo != null) {
                downloadInfo.status = status;
            }
            broadcastAction("download_pending");
            DownloadQueue.getInstance().add(this);
        }
        return mayStart;
    }

    /**
     * Whether the task may start now
     */
    public final boolean shouldStart() {
        // A control value of 1 stops the task before its status is checked.
        if (control == 1) {
            return false;
        }
        boolean mayStart = false;
        switch (status) {
            case 0: // status hasn't been initialized yet, this is a new download
            case 190:
            case 192:
                mayStart = true;
                break;
            case 194: // download was waiting to retry
                // Example: lastModified 10,000, retryDelay 0, getMaxTaskCount 2, jitter 0 and
                // retryCount 1 give 12,000, so at 11,000 the task waits.
                long now = systemInfo.currentTimeMillis();
                if (getNextRetryTime(now) <= now) {
                    mayStart = true;
                }
                break;
            case 199:
                // Status 199 only needs a connected network, not the roaming, type or size rules.
                mayStart = NetworkUtils.isNetworkConnected(context);
                break;
            case 195:
            case 196:
                // Statuses 195 and 196 wait for the full getNetworkState check, including roaming,
                // type and size rules.
                if (getNetworkState() == StartResult.OK) {
                    mayStart = true;
                }
                break;
            // Every other status, such as 193, 200 or an error, does not start.
            default:
                break;
        }
        return mayStart;
    }

    /**
     * Terminal tasks never become due, statuses other than 194 are due now, and 194 waits until
     * getNextRetryTime. Example: next 12,000 at now 11,000 gives 1000.
     */
    public long getRemainingWaitTime(long now) {
        if (DownloadUris.isTerminal(status)) {
            return Long.MAX_VALUE;
        }
        if (status != 194) {
            return 0;
        }
        long next = getNextRetryTime(now);
        if (next <= now) {
            return 0;
        }
        return next - now;
    }

    /**
     * Schedules the task when it can be resumed.
     */
    public boolean tryEnqueue(DownloadAlarmHelper alarmHelper) {
        // Scheduling happens under the task lock and only for resumable tasks.
        synchronized (this) {
            boolean enqueue = canResume();
            if (enqueue) {
                alarmHelper.schedule(this);
            }
            return enqueue;
        }
    }

    /**
     * Clears the in-memory headers and calls DownloadManager.resetHeaders for this downloadId.
     */
    public void release() {
        headers.clear();
        DownloadManager.getInstance(context).resetHeaders(downloadId);
    }

    public List<Pair<String, String>> getReadOnlyHeaders() {
        // A read-only view: later changes to headers, such as a clear by release or loadHeaders,
        // show through it.
        return Collections.unmodifiableList(headers);
    }

    /*------------------------- NOTIFICATION ------------------------*/

    /**
     * Broadcasts and reports the current download state.
     */
    public final void onStatusChanged(String errMsg) {
        // The wrapper gets the new status and message first, so the broadcasts below carry them.
        if (downloadInfo != null) {
            downloadInfo.status = status;
            downloadInfo.failMsg = errMsg;
        }
        switch (status) {
            // Status 499 is broadcast and reported as a failure, though isErrorStatus excludes it.
            case 499: {
                broadcastAction("download_failed");
                long elapsed = System.currentTimeMillis() - startTime;
                // A zero elapsed time skips the report, whose rate divides by elapsed. The rate is
                // in KiB per second: 10,485,760 bytes in 5000 ms gives 10,485,760,000 / 5,120,000
                // = 2048.
                if (elapsed != 0) {
                    DownloadReporter.sendFailedBroadcast(context, downloadId,
                            mimeType, totalBytes, elapsed,
                            (totalBytes * 1000) / (1024 * elapsed),
                            retryCount, status, uri, referer, downloadType);
                }
                break;
            }
            case 193:
                broadcastAction("paused_by_user");
                DownloadReporter.sendPausedBroadcast(context, downloadId, uri, referer, totalBytes, downloadType);
                break;
            // Status 490 produces no broadcast and no report.
            case 490:
                // Nothing to do
                break;
            case 200:
                long dur = System.currentTimeMillis() - startTime;
                DownloadReporter.sendCompletedBroadcast(context, downloadId,
                        mimeType, totalBytes, dur,
                        (totalBytes * 1000) / (1024 * dur), retryCount, downloadType,
                        uri, referer);
                if (downloadInfo != null) {
                    downloadInfo.lastModified = systemInfo.currentTimeMillis();
                }
                broadcastAction("download_completed");
                break;
            // Statuses 198, 194 and 195 all broadcast "download_waiting", and each reports its own
            // code.
            case 198:
                DownloadReporter.sendStatusBroadcast(context, downloadId,
                        198, uri, referer);
                broadcastAction("download_waiting");
                break;
            case 194:
                DownloadReporter.sendStatusBroadcast(context, downloadId,
                        194, uri, referer);
                broadcastAction("download_waiting");
                break;
            case 195:
                broadcastAction("download_waiting");
                DownloadReporter.sendStatusBroadcast(context, downloadId, 195, uri, referer);
                break;
            default:
                // Only error codes are broadcast and reported from here; other statuses, such as
                // 190 or 192, produce nothing.
                if (isErrorStatus(status)) {
                    broadcastAction("download_failed");
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed != 0) {
                        DownloadReporter.sendFailedBroadcast(context, downloadId,
                                mimeType, totalBytes,
                                elapsed,
                                (totalBytes * 1000)
                                        / (1024 * elapsed),
                                retryCount, status, uri, referer, downloadType);
                    }
                }
                break;
        }
    }
}
