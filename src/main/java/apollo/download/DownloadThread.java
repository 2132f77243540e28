/*
 * Runs one piece of a download on a background thread and reports its outcome to the DownloadTask.
 * doDownload builds a RequestState from the task and its shared Progress and calls
 * executeDownload. executeDownload connects with manual redirects and Range headers, and
 * readResponse and transferData stream the body in 16 KiB chunks into a RandomAccessFile at the
 * piece's offset. When ConnectionPolicy applies, a playlist is fetched and parsed, and each
 * segment is then written to a numbered sibling file. Failures travel as HttpException codes,
 * which doDownload maps to retry or wait statuses before the finally block calls reportResult.
 * Progress is written back during the transfer, and pause, cancel and network state are checked
 * after every chunk.
 */
package apollo.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONException;

import playlist.PartSource;
import policy.ConnectionPolicy;
import policy.ScheduleRule;

/** Task which executes a given download. */
public class DownloadThread extends Thread {

    public final Context context;
    public final DownloadTask downloadInfo;
    public final SystemHelper networkManager;
    public final StorageDirs storage;
    public DrmConverter drmConverter;
    public int lastResponseCode;
    /**
     * Shared piece record: start, end and index fix the byte range, and downloaded, retryCount,
     * status, retryAfter and httpCode are written back here.
     */
    public DownloadTaskState.Progress progress;
    /**
     * Public and volatile so it can be raised while the transfer runs; the next chunk then re-runs
     * checkStatus, which clears it.
     */
    public volatile boolean needsCheck;

    public DownloadThread(Context context, SystemHelper networkManager,
                          DownloadTask downloadInfo, StorageDirs storage, DownloadTaskState.Progress progress) {
        this.context = context;
        this.networkManager = networkManager;
        this.downloadInfo = downloadInfo;
        this.storage = storage;
        this.progress = progress;

    }

    /** State for the entire operation. */
    public static class RequestState {

        public String filePath;

        public String mimeType;

        public String etag;

        public URL currentUrl;

        /**
         * Retry-After value from a 503 response, 0 when missing or negative; copied into
         * progress.retryAfter at the end.
         */
        public int retryAfter = 0;

        /**
         * Set once any chunk has been read. doDownload then resets retryCount to 1 instead of
         * incrementing it.
         */
        public boolean wroteData = false;

        /**
         * Bytes written for the current piece or part, counted from progress.start. It starts at
         * progress.downloaded so a resume continues where it stopped.
         */
        public long currentBytes = 0;

        public boolean resumed = false;

        /**
         * Connection attempts in the current executeDownload call. Redirects and retried 403s both
         * count toward the limit of 7.
         */
        public int redirectCount;

        /**
         * Replaced with the new location only on a 301 redirect.
         */
        public String url;

        /**
         * With lastNotifyTime, marks the last progress report so reportProgress can throttle.
         */
        public long lastNotifyBytes = 0;

        public long lastNotifyTime = 0;

        /**
         * Network type at the start, or WiFi when no network is active. doDownload compares it
         * with the network at failure time to choose 194 or 195.
         */
        public int networkType = ConnectivityManager.TYPE_WIFI;

        public long rangeEnd = -1;

        public RequestState(DownloadTask info, DownloadTaskState.Progress progress) {
            this.mimeType = getMimeType(info.mimeType);
            this.url = info.uri;
            this.filePath = info.filePath;
            this.currentBytes = progress.downloaded;
        }

        /**
         * Called at the start of every executeDownload, so each URL or part gets a fresh budget of
         * 7 attempts.
         */
        public void resetForRetry() {
            rangeEnd = -1;
            redirectCount = 0;
        }
    }

    /**
     * Example: " Video/MP4; codecs=avc1 " gives "video/mp4". A null input gives null.
     */
    public static String getMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        mimeType = mimeType.trim().toLowerCase(Locale.ROOT);
        final int semicolonIndex = mimeType.indexOf(';');
        if (semicolonIndex != -1) {
            mimeType = mimeType.substring(0, semicolonIndex);
        }
        return mimeType;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        doDownload();
    }

    public final void doDownload() {
        RequestState requestState = new RequestState(downloadInfo,progress);

        // 491 stays the final status when a Throwable other than HttpException escapes before any
        // status is set.
        int statusCode = 491;

        // Local count, updated on recoverable errors and written back through reportResult.
        int retryCount = progress.retryCount;
        String errorMessage = null;
        try {

            NetworkInfo networkInfo = networkManager.getActiveNetworkInfo(downloadInfo.uid);
            if (networkInfo != null) {
                requestState.networkType = networkInfo.getType();
            }

            try {
                // A stored uriLocation takes precedence over the original uri.
                if (TextUtils.isEmpty(downloadInfo.uriLocation)) {
                    requestState.currentUrl = new URL(downloadInfo.uri);
                }else {
                    requestState.currentUrl = new URL(downloadInfo.uriLocation);
                }
            } catch (MalformedURLException e) {
                // A malformed URL ends the download as 400 before any connection is made.
                throw new HttpException(400,e);
            }
            ConnectionPolicy.Rules policy = ConnectionPolicy.policy;
            if (policy.appliesTo(downloadInfo.mimeType, downloadInfo.filePath)) {
                // When parts are already known, parts are fetched from the policy's start index,
                // and only if a schedule rule exists for the key. Otherwise the main URL is
                // fetched first, and initParts runs before the loop reads downloadInfo.m3u8Segments.
                if (downloadInfo.m3u8Segments != null && downloadInfo.m3u8Segments.size() != 0) {
                    ScheduleRule rule = policy.findRule(downloadInfo.remark);
                    // Parts before startPart are skipped. When no rule exists for remark, no part
                    // is fetched and isComplete alone decides between 200 and 492.
                    int startPart = policy.getStartPart(downloadInfo.remark);
                    if (rule != null) {
                        for (int i = startPart; i < downloadInfo.m3u8Segments.size(); i++) {
                            PartSource part = downloadInfo.m3u8Segments.get(i);
                            requestState.currentUrl = new URL(part.getUrl());
                            // Each part is written to its own sibling file named by its index.
                            // progress.downloaded is zeroed after each part so the next part
                            // starts at offset 0. lastNotifyBytes is zeroed so throttling restarts
                            // for every part.
                            requestState.filePath = buildPartPath(i);
                            requestState.lastNotifyBytes = 0;
                            executeDownload(requestState);
                            markPartComplete(i);
                            progress.downloaded = 0;
                        }
                    }
                } else {
                    // The main URL is written to filePath first and then parsed into segments by
                    // prepareParts.
                    executeDownload(requestState);
                    prepareParts();
                    // Reset so the first part is written from offset 0 rather than after the
                    // playlist's length.
                    progress.downloaded = 0;
                    for (int i = 0; i < downloadInfo.m3u8Segments.size(); i++) {
                        PartSource part = downloadInfo.m3u8Segments.get(i);

                        requestState.currentUrl = new URL(part.getUrl());
                        requestState.filePath = buildPartPath(i);
                        requestState.lastNotifyBytes = 0;
                        executeDownload(requestState);
                        markPartComplete(i);
                        progress.downloaded = 0;
                    }
                }

                // After the parts, the policy's isComplete check on the segment list decides
                // between 200 and 492.
                if (!policy.isComplete(downloadInfo.filePath, downloadInfo.m3u8Segments)) {
                    statusCode = 492;
                } else {
                    statusCode = 200;
                }

            } else {
                executeDownload(requestState);
                statusCode = 200;
            }
            // A success returns here, and the finally block still reports 200.
            if (statusCode == 200) {
                TrafficStats.incrementOperationCount(1);
                return;
            }


        } catch (HttpException e) {
            errorMessage = e.getMessage();
            statusCode = e.getCode();
            // Only 495, 503, 499 and 500 count as recoverable. Example: a 500 after 10 KB was
            // written sets retryCount to 1; a 500 before any data turns 2 into 3.
            if (isRecoverableError(statusCode)) {
                if (requestState.wroteData) {
                    retryCount = 1;
                } else {
                    retryCount++;
                }
                progress.retryCount = retryCount;
                // A wait status is set only while downloadInfo.retryCount is under the configured
                // limit, and never for 499, which keeps its own code.
                if (downloadInfo.retryCount < DownloadConstants.getRetryCount(context) && statusCode != 499) {

                    NetworkInfo networkInfo = networkManager.getActiveNetworkInfo(downloadInfo.uid);

                    // Example: the download started on WiFi and fails on mobile data, so the
                    // status is 195; on the same connected network it is 194.
                    boolean shouldNotResume = networkInfo == null || networkInfo.getType() != requestState.networkType || !networkInfo.isConnected();

                    if (shouldNotResume) {
                        statusCode = 195;
                    } else {
                        statusCode = 194;
                    }
                }
            }
            if (statusCode == 200) {
                TrafficStats.incrementOperationCount(1);
            }
        } catch (Throwable throwable) {
            // Only the first seven stack frames are joined into the message, and statusCode keeps
            // its prior value.
            StackTraceElement[] stackTraceElements = throwable.getStackTrace();
            if (stackTraceElements != null) {
                StringBuilder sb = new StringBuilder();
                int count = 0;
                for (StackTraceElement ste : stackTraceElements) {
                    if (count >= 7) {
                        break;
                    }
                    sb.append(ste.toString());
                    count++;
                }
                errorMessage = sb.toString();
            } else {
                errorMessage = throwable.getMessage();
            }
        } finally {
            // Runs for success, HttpException and any other Throwable alike.
            reportResult(requestState,statusCode,errorMessage,retryCount);
        }
    }

    /**
     * Called right after part i has been fully written.
     */
    public final void markPartComplete(int i) throws JSONException {
        downloadInfo.switchToSegment(i);
    }

    /**
     * Parses the playlist through downloadInfo before doDownload iterates m3u8Segments.
     */
    public final void prepareParts() throws JSONException {
        downloadInfo.parseM3u8Playlist();
    }


    /**
     * Example: "/a/b/movie.mp4" with i=3 gives "/a/b/3.mp4". Returns "" when the last slash is at
     * index 0 or at the end, e.g. "/movie.mp4" or "/a/b/".
     */
    public final String buildPartPath(int i) {
        final int lastIndexOf = downloadInfo.filePath.lastIndexOf("/");

        if (lastIndexOf <= 0 || lastIndexOf >= downloadInfo.filePath.length() - 1) {
            return "";
        }

        return downloadInfo.filePath.substring(0, lastIndexOf) + "/" + i + ".mp4";
    }

    /**
     * Clears needsCheck first, so only a new request makes checkPauseOrCancel call this again. Any
     * state other than OK becomes 195 with the state's name as its message.
     */
    public final void checkStatus() throws HttpException {
        needsCheck = false;
        DownloadTask.StartResult error = downloadInfo.getNetworkState();
        if (error != DownloadTask.StartResult.OK) {
            throw new HttpException(195, error.name());
        }
    }

    /**
     * Each pass opens one connection and disconnects it in finally. 200 and 206 stream the body
     * and return, redirects and retried 403s loop again, and other codes throw. Example: three
     * redirects followed by a 206 use four of the 7 attempts.
     */
    public void executeDownload(RequestState requestState) throws HttpException {
        requestState.resetForRetry();

        requestState.currentBytes = progress.downloaded;
        
        while (requestState.redirectCount++ < 7) {
            HttpURLConnection conn = null;
            try {
               // Network state is checked before every connection attempt, including each redirect
               // hop.
               checkStatus();
                conn = (HttpURLConnection) requestState.currentUrl.openConnection();
                // Redirects are followed by hand below, so each hop goes through the same header
                // setup and status checks.
                conn.setInstanceFollowRedirects(false);
                // Connect and read timeouts come from DownloadConstants' callback and progress
                // intervals.
                conn.setConnectTimeout(DownloadConstants.getCallbackIntervalMillis(context));
                conn.setReadTimeout(DownloadConstants.getProgressIntervalMillis(context));
                applyRequestHeaders(requestState,conn);

                int responseCode = conn.getResponseCode();
                lastResponseCode = responseCode;
                switch (responseCode) {
                    case 200:
                        // An HTML page where a file was expected ends the attempt as 499, which
                        // doDownload never turns into a wait status.
                        if ("text/html".equals(getMimeType(conn.getContentType()))) {
                            throw new HttpException(499,"network is not available");
                        }

                        // The whole body comes, whatever Range asked for, so it is written from
                        // the piece's start.
                        requestState.currentBytes = 0;
                        updateContentLength(conn);
                        readResponse(requestState, conn);
                        return;
                    case 206:
                        // Partial content is appended after the bytes already held, at
                        // progress.start + currentBytes.
                        updateContentLength(conn);
                        readResponse(requestState, conn);
                        return;
                    case 301:
                    case 302:
                    case 303:
                    case 307:
                        final String location = conn.getHeaderField("Location");
                        // The Location header is resolved against the current URL, so relative
                        // locations work.
                        requestState.currentUrl = new URL(requestState.currentUrl, location);
                        urlForRetry(requestState, responseCode);
                        // Loop again
                        continue;
                    case 403:
                        final String cookie = conn.getRequestProperty("Cookie");
                        final String referer = conn.getRequestProperty("Referer");
                        boolean hasLinkResource = false;
                        // The 403 is retried only when the request carried a Cookie or Referer
                        // header. After downloadInfo.release() the loop uses another of the 7
                        // attempts.
                        if (!TextUtils.isEmpty(cookie) || !TextUtils.isEmpty(referer)) {
                            hasLinkResource = true;
                        }
                        if (hasLinkResource) {
                            downloadInfo.release();
                            continue;
                        }
                        throw new HttpException(responseCode, conn.getResponseMessage());
                    case 416:
                        // An unsatisfiable range is reported as 489.
                        throw new HttpException(489,"Requested range not satisfiable");
                    case 503:
                        // 503 records Retry-After, then falls through to the 500 case and throws
                        // with its own code.
                        parseRetryAfter(requestState, conn);
                    case 500:
                        throw new HttpException(responseCode,conn.getResponseMessage());
                    default:
                        HttpException.throwForResponse(responseCode,conn.getResponseMessage());
                }
            } catch (IOException e) {
                // I/O failures while connecting or getting the response become 495, which
                // doDownload treats as recoverable.
                throw new HttpException(495, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // Reached only after all 7 attempts are used.
        throw new HttpException(497,"Too many redirects");
    }

    private void urlForRetry(RequestState requestState, int responseCode) throws MalformedURLException {
        // Spaces in the resolved location are escaped before reconnecting
        final String escaped = requestState.currentUrl.toString().replace(" ","%20");
        final URL url = requestState.currentUrl = new URL(escaped);
        if (responseCode == 301) {
            requestState.url = url.toString();
        }
    }

    /**
     * A fixed browser user agent is used when the task has none.
     */
    public final String userAgent() {
        String userAgent = downloadInfo.userAgent;
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (Linux; Android 7.1.1; NX563J Build/NMF26X; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/56.0.2924.87 Mobile Safari/537.36";
        }
        return userAgent;
    }


    /**
     * Only policy-managed tasks are touched. With a Transfer-Encoding header the length stays -1
     * and nothing changes. Example: a Content-Length of 5000 against a stored 4000 sets totalBytes
     * to 5000 and calls resetThreads.
     */
    public final void updateContentLength(HttpURLConnection conn) {
        if (ConnectionPolicy.policy.appliesTo(downloadInfo.mimeType, downloadInfo.filePath)) {
            long totalBytes = -1L;
            String transferEncoding = conn.getHeaderField("Transfer-Encoding");

            if (transferEncoding == null) {
                totalBytes = parseLongHeader(conn, "Content-Length", -1L);
            }

            if (downloadInfo.totalBytes != totalBytes && totalBytes != -1L) {
                downloadInfo.totalBytes = totalBytes;
                downloadInfo.resetThreads();
            }
        }
    }

    /**
     * A missing header gives null, and Long.parseLong(null) throws NumberFormatException, so
     * defaultValue is returned, as it is for a non-numeric value.
     */
    public static long parseLongHeader(URLConnection container, String headerField,
                                        long defaultValue) {
        try {
            return Long.parseLong(container.getHeaderField(headerField));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }




    /**
     * Example: progress.start 1000 and currentBytes 250 seek to byte 1250. An input stream failure
     * becomes 495, and file errors become 492. Both the stream and the file are closed afterwards.
     */
    public final void readResponse(RequestState requestState, HttpURLConnection conn) throws HttpException {
        InputStream inputStream;
        try {
            inputStream = conn.getInputStream();
        } catch (IOException e) {
            throw new HttpException(495,e);
        }

        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(new File(requestState.filePath), "rw");
            file.seek(progress.start + requestState.currentBytes);
            transferData(file,requestState,inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new HttpException(492,e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new HttpException(492,e);
        } finally {
            MimeTypes.closeQuietly(inputStream);
            MimeTypes.closeQuietly(file);
        }

    }

    /**
     * A DRM mime type needs a DrmConverter opened for this response, or the transfer fails with
     * 406.
     */
    public final void transferData(RandomAccessFile file, RequestState requestState, InputStream inputStream) throws HttpException {
        if (DrmTypes.isDrm(requestState.mimeType)) {
            drmConverter = DrmConverter.open(context,requestState.mimeType);
            if (drmConverter == null) {
                throw new HttpException(406, "Mimetype " + requestState.mimeType + " can not be converted.");
            }
        }

        // Reads up to 16 KiB per chunk.
        byte[] buffer = new byte[16384];

        for (;;) {
            int bytesRead = readChunk(requestState, buffer, inputStream);

            if (bytesRead == -1) {
                // End of stream sends one final, unthrottled progress update before the file is
                // closed.
                notifyChunkDone(requestState);
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            // Set before the write, so a failed write still counts as data written for retry
            // counting.
            requestState.wroteData = true;
            writeData(file,requestState,buffer,bytesRead);
            requestState.currentBytes += bytesRead;
            // progress.downloaded mirrors currentBytes after every chunk, so a later resume starts
            // after the last written chunk.
            progress.downloaded = requestState.currentBytes;
            reportProgress(requestState);
            // Pause and cancel are honoured between chunks, so at most one more chunk is written
            // after a request.
            checkPauseOrCancel(requestState);
        }
    }

    /**
     * Space is reserved before writing. On the first write failure the reservation is released and
     * the write is tried again. A later failure is 492, or 490 when the task is being cancelled
     * with 490.
     */
    public final void writeData(RandomAccessFile file, RequestState requestState, byte[] buffer, int bytesRead) throws HttpException {
        storage.reserve(downloadInfo.downloadId,requestState.filePath,bytesRead);

        boolean reserved = false;

        for (;;) {
            try {

                if (DrmTypes.isDrm(downloadInfo.mimeType)) {
                    // convert the chunk of data
                    buffer = drmConverter.convert(buffer, bytesRead);
                    if (buffer == null) {
                        throw new HttpException(492,"Error converting drm data.");
                    }
                    // The converted chunk can differ in length from the bytes read, so the
                    // converted length is written.
                    bytesRead = buffer.length;
                }

                file.length();
                file.write(buffer, 0, bytesRead);

                return;

            } catch (Exception e) {

                if (!reserved) {
                    storage.release(downloadInfo.downloadId, requestState.filePath, bytesRead);
                    reserved = true;
                    continue;
                }
                if (downloadInfo.status != 490) {
                    throw new HttpException(492, "Failed to write data: " + e);
                }
                throw new HttpException(490, "download canceled");
            }
        }
    }

    /**
     * Reports only when more than 4096 bytes and more than 1000 ms have passed since the last
     * report. Example: 5000 new bytes after 1.2 s report; 5000 bytes after 0.5 s do not.
     */
    public final void reportProgress(RequestState requestState) {
        long now = SystemClock.elapsedRealtime();

        final long currentBytes = requestState.currentBytes;
        if ((currentBytes - requestState.lastNotifyBytes) > 1024 * 4 &&
                now - requestState.lastNotifyTime > 1000) {
            downloadInfo.onProgressUpdate(progress);
            requestState.lastNotifyBytes = currentBytes;
            requestState.lastNotifyTime = now;
        }
    }


    /**
     * Reports the final count unconditionally, covering bytes the throttle held back.
     */
    public final void notifyChunkDone(RequestState requestState) {
        downloadInfo.onProgressUpdate(progress);

    }

    public static boolean isRecoverableError(int statusCode) {
        return statusCode == 495
                || statusCode == 503
                || statusCode == 499
                || statusCode == 500;
    }


    public final boolean isDrmMime(RequestState requestState) {
        return DrmTypes.isDrm(requestState.mimeType);
    }


    /**
     * On a read failure the pieces' offsets are saved to the provider first, so a later resume
     * starts there. A bad connection state then wins as 195. DRM streams cannot resume (489);
     * others give 495.
     */
    public final int readChunk(RequestState requestState, byte[] buffer, InputStream in) throws HttpException {
        try {
            return in.read(buffer);
        } catch (IOException e) {
            ContentValues map = new ContentValues();
            // The pieces' threadInfos are encoded with DownloadTaskState.encode into the task
            // row's threads_msg column.
            map.put("threads_msg", DownloadTaskState.encode(downloadInfo.threadInfos));
            context.getContentResolver().update(downloadInfo.getDownloadUri(),map,null,null);
            checkStatus();

            final boolean isDrmMime = isDrmMime(requestState);

            if (isDrmMime) {
                throw new HttpException(489,"Failed reading response: "+e + "; unable to resume",e);
            } else {
                throw new HttpException(495,"Failed reading response: "+e,e);
            }
        }
    }

    /**
     * control, status and deleted are read under downloadInfo's monitor. control 1 gives 193, and
     * status 490 or a deleted task gives 490.
     */
    public final void checkPauseOrCancel(RequestState requestState) throws HttpException {
        synchronized (downloadInfo) {
            if (downloadInfo.control == 1) {
                throw new HttpException(193, "download paused by owner");
            }

            if (downloadInfo.status == 490 || downloadInfo.deleted) {
                throw new HttpException(490, "download canceled");
            }
        }

        // The network recheck runs outside the lock, and only when needsCheck is raised.
        if (needsCheck) {
            checkStatus();
        }

    }

    /**
     * Copies the outcome into progress before handing it to downloadInfo. httpCode is the last
     * response code seen, which may be a redirect's.
     */
    public final void reportResult(RequestState requestState, int statusCode, String errorMessage, int retryCount) {
        progress.status = statusCode;
        progress.retryCount = retryCount;
        progress.retryAfter = requestState.retryAfter;
        progress.httpCode = lastResponseCode;
        downloadInfo.onChunkStatusChange(progress,errorMessage);

    }

    public final void applyRequestHeaders(RequestState requestState, HttpURLConnection conn) {
        for (Pair<String, String> header : downloadInfo.getReadOnlyHeaders()) {
            if (!TextUtils.isEmpty(header.second) && !TextUtils.isEmpty(header.first)) {
                conn.addRequestProperty(header.first, header.second);
            }
        }

        if (conn.getRequestProperty("User-Agent") == null) {
            conn.addRequestProperty("User-Agent", userAgent());
        }

        conn.setRequestProperty("Accept","*/*");

        // Without range support the piece restarts from 0, and its old file is deleted. That is
        // the whole filePath when the policy does not apply or remark is empty, and otherwise the
        // current part file.
        if (!downloadInfo.supportsRange) {
            requestState.currentBytes = 0;
            boolean deletePart = !ConnectionPolicy.policy.appliesTo(downloadInfo.mimeType, downloadInfo.filePath) || TextUtils.isEmpty(downloadInfo.remark);
            if (deletePart) {
                if (!TextUtils.isEmpty(downloadInfo.filePath)) {
                    File file = new File(downloadInfo.filePath);

                    if (file.exists()) {
                        file.delete();
                    }
                }
            } else {
                String filePath = requestState.filePath;
                if (!TextUtils.isEmpty(filePath)) {
                    File partFile = new File(filePath);
                    if (partFile.exists()) {
                        partFile.delete();
                    }
                }
            }
        } else {

            // Example: start 2000, currentBytes 500 and end 2999 on piece 0 of 3 give
            // "bytes=2500-2999". The last piece, index 2, gets the open range "bytes=2500-".
            long rangeStart = progress.start + requestState.currentBytes;
            String range = "bytes=" + rangeStart + "-";

            int defaultRunning = DownloadConstants.getMaxRunning(context);
            // With no threadInfos, the configured maximum running count stands in for the piece
            // count.
            int partCount = downloadInfo.threadInfos != null ? downloadInfo.threadInfos.size() : defaultRunning;
            boolean useRangeEnd = progress.index < partCount - 1;

            if (useRangeEnd) {
                range += progress.end;
            }

            conn.addRequestProperty("Range",range);

        }

        // resumed is set when any bytes are already held and is never cleared here.
        if (requestState.currentBytes > 0) {
            requestState.resumed = true;
        }

        String etag = requestState.etag;

        // If-Match is sent only while an etag is held.
        if (etag != null) {
            conn.addRequestProperty("If-Match",etag);
        }

    }

    /**
     * getHeaderFieldInt returns -1 when the header is missing or not a number. That value and any
     * negative one are stored as 0.
     */
    public final void parseRetryAfter(RequestState state, HttpURLConnection conn) {
        state.retryAfter = conn.getHeaderFieldInt("Retry-After", -1);
        if (state.retryAfter < 0) {
            state.retryAfter = 0;
        }
    }



}
