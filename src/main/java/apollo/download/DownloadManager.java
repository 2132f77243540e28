/*
 * Builds download requests, stores them as rows through a ContentResolver, and reads them back
 * with statuses and reasons translated. A caller fills a Request and passes it to enqueue. enqueue
 * turns it into ContentValues, which may create a folder on disk, and inserts a row whose id keys
 * any per-download callback. Adding a callback also registers the broadcast receiver once.
 * DownloadQuery builds the selection used by query, and DownloadCursor rewrites the status, reason
 * and local_uri columns on read. ensureServiceRunning either starts the foreground download
 * service or schedules a job, and markDeleted flags rows rather than removing them.
 */
package apollo.download;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import service.DownloadServiceRef;
import text.StringHelper;
import web.UrlUtils;

public class DownloadManager {

    public ContentResolver resolver;
    public Context context;
    /**
     * Copied from the last request passed to enqueue, so it reflects that request only.
     */
    public boolean canResume = true;

    public abstract static class Observer {}

    public ManagerCallback getCallback() {
        return null;
    }

    public Observer getObserver() {
        return null;
    }

    public QueryFilter getFilter() {
        return null;
    }

    public DownloadFilter getDownloadFilter() {
        return null;
    }

    /**
     * A request to download one HTTP/HTTPS URI.
     */
    public static class Request {
        /**
         * Always an http or https URI once the constructor returns.
         */
        public Uri uri;
        /**
         * Set only by setDestinationInDir; written as the hint column when non-null.
         */
        public Uri destinationUri;
        /**
         * toContentValues may rewrite this to sit inside a new folder, so read it after enqueue to
         * get the final path.
         */
        public String filePath;
        /**
         * Each pair becomes one "Name: value" http_header_N column, in list order.
         */
        public List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        public CharSequence title;
        public CharSequence description;
        public String mimeType;
        /**
         * Stored inverted: false writes 2 to the scanned column, true writes 0.
         */
        public boolean scanned = false;
        public int downloadType = 0;

        public boolean allowRoaming = true;
        /**
         * Passed through unchanged to allowed_network_types; setAllowedNetworkTypes replaces the
         * whole value rather than adding bits.
         */
        public int allowedNetworkTypes = 2;
        public boolean visibleInDownloadsUi = true;

        /**
         * Reports the resumable field; enqueue copies it into the manager's canResume.
         */
        public boolean canResume() {
            return resumable;
        }

        /**
         * Restrict the types of networks over which this download may proceed.
         * @param flags any combination of NETWORK_* bit flags.
         * @return this object
         */
        public Request setAllowedNetworkTypes(int flags) {
            allowedNetworkTypes = flags;
            return this;
        }

        /** If the file to be downloaded is not to be accessible in the system
         *  downloads UI, set this value to false. By default, this value is set
         *  to true.
         * @param visible whether the file should be visible
         *
         * @return this object
         */
        public Request setVisibleInDownloadsUi(boolean visible) {
            visibleInDownloadsUi = visible;
            return this;
        }

        /**
         * Written as total_bytes, so -1 is stored unless the caller sets a size.
         */
        public long totalBytes = -1;

        /**
         * Written as download_thread_num only when positive; zero or a negative value leaves the
         * column out.
         */
        public int threadNum;

        /**
         * When set, enqueue registers it under the new row's id.
         */
        public DownloadCallback listener;

        /**
         * Written as the referer column even when null.
         */
        public String referer;

        public Request setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        /**
         * @param mimeType optionally, the MIME type for this file
         * @return this object
         */
        public Request setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Set the title of this download.
         * @return this object
         */
        public Request setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Construct a new Request object.
         * @param uri the URL to download
         */
        public Request(Uri uri) {
            // Null fails with NullPointerException before any scheme check.
            if (uri == null) {
                throw new NullPointerException();
            }
            String scheme = uri.getScheme();
            // The comparison is case-sensitive, so only lowercase "http" and "https" pass; a URI
            // with no scheme is rejected as well.
            if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
                throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
            }
            this.uri = uri;
        }

        /**
         * Called from DownloadManager.enqueue().
         */
        public ContentValues toContentValues(String packageName) {
            // May create a directory and rewrite filePath when the folder rule below applies. Call
            // it once per request, since a second call nests another folder.
            ContentValues values = new ContentValues();
            assert uri != null;
            values.put("uri", uri.toString());
            values.put("is_public_api", true);
            values.put("notificationpackage", packageName);
            // DownloadCursor.getLocalUri treats destinations 4, 5 and 6 as file-based.
            values.put("destination", publicDestination ? 5 : 4);
            if (destinationUri != null) {
                values.put("hint", destinationUri.toString());
            }
            boolean mimeMatches = StringHelper.INSTANCE.matches(mimeType, "");
            // The folder rule runs when either check returns true and filePath is non-empty.
            if (mimeMatches || UrlUtils.needsOwnFolder(uri.toString())) {
                if (!TextUtils.isEmpty(filePath)) {
                    // Put the file into a folder named after it
                    int index = filePath.lastIndexOf("/");
                    // Requires a slash that is neither first nor last. Example:
                    // "/sdcard/dl/movie.mp4" gives sub "/sdcard/dl" and target "/movie.mp4", and
                    // target keeps its leading slash.
                    if (index > 0 && index < filePath.length() - 1) {
                        String sub = filePath.substring(0, index);
                        String target = filePath.substring(index);
                        int suffixIndex = target.lastIndexOf(".");
                        // target always starts with "/", so the dot must come after it;
                        // suffixIndex is always below the length.
                        if (suffixIndex > 0 && suffixIndex < target.length()) {
                            // Keeps the text before the first dot, so "/movie.mp4" gives "/movie"
                            // and "/a.b.mp4" gives "/a". pre is then "/sdcard/dl/movie".
                            String pre = sub + target.split("\\.")[0];
                            File file = new File(pre);
                            // If that path already exists, as a folder or a file, the current
                            // millisecond count is appended to make the folder name distinct.
                            if (file.exists()) {
                                pre += System.currentTimeMillis();
                                file = new File(pre);
                            }
                            file.mkdir();
                            // filePath becomes the new folder plus target, for example
                            // "/sdcard/dl/movie/movie.mp4".
                            filePath = pre + target;
                        }
                    }
                }
            }
            putIfNotNull(values, "_data", filePath);
            values.put("referer", referer);
            values.put("scanned", !scanned ? 2 : 0);
            if (!headers.isEmpty()) {
                putHeaders(values);
            }
            putIfNotNull(values, "title", title);
            putIfNotNull(values, "description", description);
            putIfNotNull(values, "mimetype", mimeType);
            putIfNotNull(values, "video_cover", videoCover);
            putIfNotNull(values, "video_duration", videoDuration);
            values.put("visibility", visibility);
            values.put("allowed_network_types", allowedNetworkTypes);
            values.put("allow_roaming", allowRoaming);
            values.put("is_visible_in_downloads_ui", visibleInDownloadsUi);
            values.put("total_bytes", totalBytes);
            // Every new row starts with status 190; DownloadQuery selects that status with flag 1
            // and DownloadCursor reports it as 1.
            values.put("status", 190);
            if (threadNum > 0) {
                values.put("download_thread_num", threadNum);
            }
            values.put("download_type", downloadType);
            values.put("is_move_file", false);
            // The empty default user agent leaves the useragent column out.
            if (!TextUtils.isEmpty(userAgent)) {
                values.put("useragent", userAgent);
            }
            return values;
        }

        public final void putHeaders(ContentValues values) {
            int index = 0;
            for (Pair<String, String> pair: headers) {
                String headerValue = pair.first + ": " + pair.second;
                values.put("http_header_" + index, headerValue);
                ++index;
            }
        }

        /**
         * A null value leaves the key absent, while an empty string is still written; CharSequence
         * values are stored via toString().
         */
        public final void putIfNotNull(ContentValues values, String key, Object object) {
            if (object != null) {
                values.put(key, object.toString());
            }
        }

        /**
         * Set the local destination for the downloaded file.
         */
        public final void setDestinationInDir(File path, String fileName){
            // A null name clears destinationUri but leaves any earlier filePath in place.
            if (fileName == null) {
                destinationUri = null;
            }
            else {
                destinationUri = Uri.withAppendedPath(Uri.fromFile(path), fileName);
                filePath = path.getAbsolutePath()+"/"+fileName;
            }
        }

        public static DownloadCallback getListener(Request request){
            return request.listener;
        }

        public String userAgent = "";
        public int visibility = 1;
        public String spareText = "";
        /**
         * These default to empty strings, so putIfNotNull still writes both columns as "" unless
         * they are set to null.
         */
        public String videoCover = "";
        public String videoDuration = "";

        /**
         * toContentValues stores destination 5 when this is true and 4 when it is false.
         */
        public boolean publicDestination = false;

        public boolean resumable = true;

        public Request setDestinationDir(String path, String fileName) {
            File folder = new File(path);
            // Creates a missing folder together with its parents. Throws IllegalStateException if
            // creation fails or if the path exists but is not a directory.
            if (folder.exists() == false){
                if (folder.isDirectory() == false)
                {
                    if (folder.mkdirs() == false)
                    {
                        throw new IllegalStateException("Unable to create directory: "+
                                folder.getAbsolutePath());
                    }
                }
            } else
            {
                if (folder.isDirectory() == false)
                {
                    throw new IllegalStateException(folder.getAbsolutePath() +
                            " already exists and is not a directory");
                }
            }
            setDestinationInDir(folder, fileName);
            return this;
        }

    }

    /**
     * Lazily creates one shared instance. The first caller's context and package name are kept and
     * later contexts are ignored, and the class lock lets concurrent first calls build only one.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context, context.getPackageName());
        }
        return sInstance;
    }

    /**
     * Keeps the application context rather than the one passed in. baseUri is resolved once here,
     * and DownloadScheduler.init runs on every construction.
     */
    public DownloadManager(Context context, String packageName) {
        this.packageName = packageName;
        this.context = context.getApplicationContext();
        resolver = this.context.getContentResolver();
        baseUri = DownloadUris.getContentUri(this.context);
        DownloadScheduler.init();
    }

    /**
     * Callbacks for all downloads, added through addListener.
     */
    public List<DownloadCallback> listeners = new ArrayList<DownloadCallback>();
    /**
     * Callbacks keyed by download id, filled by addIdListener, including from enqueue.
     */
    public Map<Long, List<DownloadCallback>> idListeners = new HashMap<Long, List<DownloadCallback>>();

    /**
     * Returns the live list, not a copy, so callers' changes affect the manager directly.
     */
    public List<DownloadCallback> getListeners() {
        return listeners;
    }

    public Map<Long, List<DownloadCallback>> getIdListeners() {
        return idListeners;
    }

    /**
     * Registered lazily by registerReceiverOnce the first time any listener is added.
     */
    public DownloadReceiver receiver = new DownloadReceiver();

    public static DownloadManager sInstance = null;
    public Uri baseUri = null;
    public String packageName;
    public boolean registered = false;

    /**
     * Returns the new row id, parsed from the last path segment of the inserted URI; a URI ending
     * in "/42" gives 42. Returns -1 if insert returns null or any step throws, including a
     * non-numeric segment or a negative id rejected by addIdListener.
     */
    public long enqueue(Request request) {
        try {
            canResume = request.canResume();
            ContentValues values = request.toContentValues(packageName);
            // Resolves the content URI again here instead of reusing baseUri.
            Uri downloadUri = resolver.insert(DownloadUris.getContentUri(context), values);
            if (downloadUri == null) {
                return -1;
            }
            long id = Long.parseLong(downloadUri.getLastPathSegment());
            if (Request.getListener(request) != null) {
                addIdListener(id, Request.getListener(request));
            }
            return id;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Locks on the class and sets the flag before trying, so a registration that throws is not
     * attempted again. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    public final void registerReceiverOnce() {
        synchronized (DownloadManager.class) {
            if (registered == false) {
                registered = true;
                try {
                    context.registerReceiver(receiver, receiver.createFilter(), Context.RECEIVER_NOT_EXPORTED);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Negative ids throw. The list for an id is created on first use, and a listener already in it
     * (by equals) is not added again. Synchronized on the instance, like addListener.
     */
    public synchronized void addIdListener(long id, DownloadCallback listener) {
        if (id < 0) {
            throw new IllegalArgumentException("id must be >= 0");
        }
        registerReceiverOnce();
        if (!idListeners.containsKey(Long.valueOf(id))) {
            idListeners.put(Long.valueOf(id), new ArrayList<DownloadCallback>());
        }
        List<DownloadCallback> listeners = idListeners.get(id);
        if (!listeners.contains(listener)) {
            idListeners.get(Long.valueOf(id)).add(listener);
        }
    }

    /**
     * Null listeners throw, while a listener already present is ignored; adding one also registers
     * the receiver.
     */
    public synchronized void addListener(DownloadCallback listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        registerReceiverOnce();
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Flags rows as deleted without moving their files.
     */
    public int delete(long... ids) {
        return markDeleted(false, ids);
    }

    /**
     * Sets deleted=1 and is_move_file on matching rows instead of removing them, and DownloadQuery
     * then leaves those rows out. Returns the count from update, and null or empty ids throw. One
     * id goes through its row URI; ids {3, 7} use the selection "(_id = ? OR _id = ? )" with args
     * {"3", "7"}.
     */
    public int markDeleted(boolean moveFile, long... ids) {
        if (ids == null || ids.length == 0) {
            throw new IllegalArgumentException("input param 'ids' can't be null");
        }
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("is_move_file", moveFile);
        if (ids.length == 1) {
            return resolver.update(ContentUris.withAppendedId(baseUri, ids[0]), values, null, null);
        }
        return resolver.update(baseUri, values, buildIdSelection(ids), idsToArgs(ids));
    }

    /**
     * Fixed at 2048 MiB, which is 2147483648 bytes, computed in long because it exceeds int range;
     * context is unused.
     */
    public static Long getMaxBytes(Context context) {
        return 2048L * 1024 * 1024;
    }

    /**
     * Compares fully qualified class names against at most 100 running services. A missing
     * ActivityManager or any exception gives false.
     */
    public static boolean isServiceRunning(String clsName, Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                if (runningServiceInfo.service.getClassName().equals(clsName)) {
                    return true;
                }
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Does nothing while a job with this id is pending, so repeated calls keep the first one.
     * Otherwise it asks for an immediate run with a 30,000 ms deadline and no network, charging or
     * idle requirement (network type 0). Scheduling errors are dropped.
     */
    public final void scheduleJob(Context context) {
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo pendingJob = scheduler.getPendingJob(2097187);
        if (pendingJob != null) {
            return;
        }
        try {
            scheduler.schedule(new JobInfo.Builder(2097187, new ComponentName(context.getPackageName(),
                            DownloadServiceRef.jobServiceClass().getName()))
                            .setMinimumLatency(0L).setOverrideDeadline(30 * 1000L)
                            .setRequiredNetworkType(0)
                            .setRequiresCharging(false)
                            .setRequiresDeviceIdle(false)
                            .build());
        }  catch (Exception ignored) {

        }
    }

    /**
     * With checkQuery true, returns early unless some row has an in-progress status. A running
     * service is started again in the foreground, ignoring failures. Otherwise, active downloads
     * start the service and cancel any pending job with scheduleJob's id; without them only the
     * job is scheduled. A startForegroundService failure in that second branch propagates to the
     * caller.
     */
    public void ensureServiceRunning(boolean checkQuery) {
        if (checkQuery) {
            if (!hasUnfinishedDownloads()) {
                return;
            }
        }
        if (isServiceRunning(DownloadServiceRef.downloadServiceClass().getName(), context)) {
            try {
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(),
                        DownloadServiceRef.downloadServiceClass().getName());
                intent.setPackage(context.getPackageName());
                context.startForegroundService(intent);
            }
            catch (Exception ignored) {

            }
            return;
        }
        if (hasActiveDownloads()) {
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(),
                    DownloadServiceRef.downloadServiceClass().getName());
            intent.setPackage(context.getPackageName());
            context.startForegroundService(intent);
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo pendingJob = scheduler.getPendingJob(2097187);
            if (pendingJob != null) {
                scheduler.cancel(2097187);
            }
        } else {
            scheduleJob(context);
        }
    }

    /**
     * @return True if any download is still in progress
     */
    public boolean hasUnfinishedDownloads() {
        // Reads every row newest first and stops at the first in-progress status; a null cursor
        // counts as none.
        Cursor cursor = resolver.query(baseUri, null, null,
                null, "_id DESC");
        if (cursor == null) {
            return false;
        }
        boolean result = false;
        while (cursor.moveToNext()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            if (DownloadUris.isStatusInProgress(status)) {
                result = true;
                break;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * @return True if any non-hidden download has neither failed nor succeeded
     */
    public boolean hasActiveDownloads() {
        // Rows with visibility "2" are excluded and error rows are skipped. The first remaining
        // row whose status is not success makes the result true.
        Cursor cursor = resolver.query(baseUri, null, "visibility<>?",
                new String[]{"2"}, "_id DESC");
        if (cursor == null) {
            return false;
        }
        boolean result = false;
        while (cursor.moveToNext()) {
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            if (DownloadUris.isStatusError(status)) {
                continue;
            }
            if (!DownloadUris.isStatusSuccess(status)) {
                result = true;
                break;
            }
        }
        cursor.close();
        return result;
    }

    /** Clears the stored header and value of a download.
     * @param id
     */
    public void resetHeaders(long id) {
        ContentValues values = new ContentValues();
        values.put("header", "");
        values.put("value", "");
        // Targets the "headers" sub-path under the row URI, for example baseUri/42/headers,
        // blanking both header and value.
        resolver.update(Uri.withAppendedPath(ContentUris.withAppendedId(baseUri, id), "headers"), values, null, null);
    }

    /**
     * Converts ids to strings one to one and in order, matching the placeholders from
     * buildIdSelection.
     */
    public static String[] idsToArgs(long[] ids) {
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = Long.toString(ids[i]);
        }
        return args;
    }

    /**
     * Writes one "_id = ?" per id, joined by "OR" and wrapped in parentheses so it can be ANDed
     * with other parts. Two ids give "(_id = ? OR _id = ? )".
     */
    public static String buildIdSelection(long[] ids) {
        StringBuilder build = new StringBuilder();
        build.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                build.append("OR ");
            }
            build.append("_id");
            build.append(" = ? ");
        }
        build.append(")");
        return build.toString();
    }

    /**
     * Renames storage columns to the names readers use, such as local_filename, media_type and
     * total_size. local_uri and reason are constant text columns whose values DownloadCursor
     * computes on read, and status holds the raw value that DownloadCursor translates.
     */
    public static final String[] PROJECTION = { "_id",
            "_data AS local_filename",
            "mediaprovider_uri",
            "destination",
            "title",
            "description",
            "uri",
            "status",
            "hint",
            "mimetype AS media_type",
            "total_bytes AS total_size",
            "lastmod AS last_modified_timestamp",
            "current_bytes AS bytes_so_far",
            "control",
            "allowed_network_types",
            "mediaprovider_uri",
            "'placeholder' AS local_uri",
            "'placeholder' AS reason"};

    /**
     * A null ids or status applies no filter on that field; status is a bitmask of the flags
     * decoded in runQuery.
     */
    public static class DownloadQuery {
        public long[] ids = null;
        public Integer status = null;
        /**
         * Appended as-is to ORDER BY.
         */
        public String orderColumn = "lastmod";
        /**
         * 1 sorts ascending and any other value sorts descending.
         */
        public int sortDirection = 2;
        public boolean onlyVisible = false;

        public DownloadQuery setIds(long... ids) {
            this.ids = ids;
            return this;
        }

        /**
         * ANDs all parts together, and the deleted filter is always added, so the selection is
         * never empty. Example: ids {5}, status 8 and onlyVisible give "(_id = ? ) AND
         * status='200' AND is_visible_in_downloads_ui != '0' AND deleted != '1'" with args {"5"},
         * ordered "lastmod DESC".
         */
        public Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
            List<String> selectionParts = new ArrayList<String>();
            String[] selectionArgs = null;

            if (ids != null) {
                selectionParts.add(buildIdSelection(ids));
                selectionArgs = idsToArgs(ids);
            }

            if (status != null) {
                List<String> parts = new ArrayList<String>();
                // Flag bits select raw statuses: 1→190, 2→192, 4→193, 0x40→195 or 196, 0x20→194,
                // 8→200, and 0x10 the range 400 to 599. For 190 through 200 these are the same
                // values translateStatus returns, so callers can filter by what the cursor
                // reports.
                if ((status & 1) != 0) {
                    parts.add(statusClause("=", 190));
                }
                if ((status & 2) != 0) {
                    parts.add(statusClause("=", 192));
                }
                if ((status & 4) != 0) {
                    parts.add(statusClause("=", 193));
                }
                if ((status & 0x40) != 0) {
                    parts.add(statusClause("=", 195));
                    parts.add(statusClause("=", 196));
                }
                if ((status & 0x20) != 0) {
                    parts.add(statusClause("=", 194));
                }
                if ((status & 8) != 0) {
                    parts.add(statusClause("=", 200));
                }
                if ((status & 0x10) != 0) {
                    parts.add("(" + statusClause(">=", 400)
                            + " AND " + statusClause("<", 600) + ")");
                }
                // The chosen status clauses are ORed together.
                selectionParts.add(join(" OR ", parts));
            }

            if (onlyVisible) {
                selectionParts.add("is_visible_in_downloads_ui != '0'");
            }

            selectionParts.add("deleted != '1'");

            String selection = join(" AND ", selectionParts);
            String dir = sortDirection == 1 ? "ASC" : "DESC";
            String orderBy = orderColumn + " " + dir;

            return resolver.query(baseUri, projection, selection, selectionArgs, orderBy);
        }

        /**
         * Quotes the number as text: (">=", 400) gives "status>='400'".
         */
        public final String statusClause(String operator, int value) {
            return "status" + operator + "'" + value + "'";
        }

        /**
         * The delimiter goes only between parts, so an empty iterable yields "".
         */
        public final String join(String delimiter, Iterable<String> parts) {
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String part : parts) {
                if (!first) {
                    sb.append(delimiter);
                }
                sb.append(part);
                first = false;
            }
            return sb.toString();
        }
    }


    /**
     * Always reads the fixed PROJECTION; a null cursor from the resolver is returned as null, not
     * wrapped.
     */
    public Cursor query(DownloadQuery query) {
        Cursor underlyingCursor = query.runQuery(resolver, PROJECTION, baseUri);
        if (underlyingCursor == null) {
            return null;
        }
        return new DownloadCursor(underlyingCursor, baseUri);
    }

    /**
     * The wrapped cursor must carry a status column, because getLong reads it for both status and
     * reason.
     */
    public static class DownloadCursor extends CursorWrapper {
        public Uri baseUri;

        public DownloadCursor(Cursor cursor, Uri baseUri) {
            super(cursor);
            this.baseUri = baseUri;
        }

        /**
         * Goes through getLong so status and reason are rewritten for int reads too; other values
         * outside int range are truncated by the cast.
         */
        @Override
        public int getInt(int columnIndex) {
            return (int) getLong(columnIndex);
        }

        /**
         * Matches by column name on each call, and reads the raw status with super.getInt so
         * translation is applied only once.
         */
        @Override
        public long getLong(int columnIndex) {
            if (getColumnName(columnIndex).equals("reason")) {
                return getReason(super.getInt(getColumnIndex("status")));
            } else if (getColumnName(columnIndex).equals("status")) {
                return translateStatus(super.getInt(getColumnIndex("status")));
            } else {
                return super.getLong(columnIndex);
            }
        }

        /**
         * Examples: raw 198 translates to 1006 and gives 1006. Raw 193 translates to 4 and
         * getPausedReason gives 4. Raw 492 translates to 16 and getErrorCode gives 1001, and raw
         * 190 gives 0.
         */
        public final long getReason(int status) {
            switch(translateStatus(status)) {
                case 16:
                    return getErrorCode(status);

                case 4:
                    return getPausedReason(status);

                case 32:
                    return 1;

                case 64:
                    return 2;

                case 1006:
                    return 1006;

                default:
                    return 0;
            }
        }

        /**
         * Only 198 has its own code; every other status yields 4.
         */
        public final long getPausedReason(int status) {
            switch (status) {
                case 198:
                    return 1006;

                default:
                    return 4;
            }
        }

        /**
         * Statuses 400–487 and 500–599 are returned unchanged as HTTP codes, so the switch decides
         * only the rest. For example, 488 gives 1009, 199 gives 1007, and any unlisted status
         * gives 1000.
         */
        public final long getErrorCode(int status) {
            if ((400 <= status && status < 488)
                    || (500 <= status && status < 600)) {
                // HTTP status code
                return status;
            }

            switch (status) {
                case 199:
                    return 1007;

                case 404:
                case 503:
                case 493:
                case 494:
                case 495:
                case 500:
                    return 1011;

                case 488:
                    return 1009;

                case 489:
                    return 1008;

                case 492:
                    return 1001;

                case 497:
                    return 1005;

                case 498:
                    return 1010;

                case 499:
                    return 1012;

                default:
                    return 1000;
            }
        }

        /**
         * The assert runs only when assertions are enabled, so any unlisted status reports 16 in
         * normal runs. Example: 499 gives 64, not 16.
         */
        public final int translateStatus(int status) {
            switch (status) {
                case 190:
                    return 1;

                case 192:
                    return 2;

                case 193:
                    return 4;

                case 194:
                    return 32;

                case 195:
                case 196:
                case 499:
                    return 64;

                case 198:
                    return 1006;

                case 200:
                    return 8;

                default:
                    assert DownloadUris.isStatusError(status);
                    return 16;
            }
        }

        public final String getLocalUri() {
            long destinationId = getLong(getColumnIndex("destination"));
            if ( (destinationId != 4)
                    && (destinationId != 5)
                    && (destinationId != 6)) {
                long downloadId = getLong(getColumnIndex("_id"));
                return ContentUris.withAppendedId(baseUri, downloadId).toString();
            }
            String localPath = getString(getColumnIndex("local_filename"));
            if (localPath == null) {
                return null;
            }
            return Uri.fromFile(new File(localPath)).toString();
        }

        /**
         * Only local_uri is computed, so the placeholder text stored in that column is never
         * returned.
         */
        @Override
        public String getString(int column) {
            return (getColumnName(column).equals("local_uri"))
                    ? getLocalUri()
                    : super.getString(column);
        }
    }

}
