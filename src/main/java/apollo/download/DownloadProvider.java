/*
 * Serves download records from a local SQLite database through content URIs: all downloads (match
 * 3), one download by id (4) and that download's request headers (5). Insert copies a fixed set of
 * caller keys, with defaults, into a downloads row and stores any header lines in a second table.
 * It then notifies observers and may start the download service and the download itself. Update,
 * delete and query check caller-supplied SQL fragments against the allowed column set, then merge
 * the selection with the URI's id through a SelectionBuilder. The database helper is created
 * lazily by each entry point, and the nested helper builds and migrates the schema step by step up
 * to version 115.
 */
package apollo.download;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public abstract class DownloadProvider extends ContentProvider {
   /**
    * Created on first use by insert, update, delete or query rather than in onCreate; those
    * methods lock on the provider, so only one helper is built.
    */
   public SQLiteOpenHelper dbHelper = null;
   /**
    * Each name here is a column of the downloads table once migration reaches version 115, added
    * either by createDownloadsTable or by a later upgrade step.
    */
   public static final String[] columns = new String[]{"_id", "entity", "_data", "mimetype", "visibility", "destination", "control", "status", "lastmod", "notificationpackage", "notificationclass", "total_bytes", "current_bytes", "title", "description", "uri", "is_visible_in_downloads_ui", "hint", "mediaprovider_uri", "deleted", "download_thread_num", "download_type", "origin_path", "is_move_file", "remark", "m3u8_list", "video_cover", "video_duration"};
   /**
    * Filled from columns; update, delete and query check the caller's selection against this set
    * before using it, and query its projection (with allColumns) and sort order.
    */
   public static HashSet allowedColumns = new HashSet();
   /**
    * Built once by getUriMatcher and then reused, with the authority taken from the first context
    * passed in.
    */
   public static UriMatcher uriMatcher;
   /**
    * Passed with allowedColumns to checkProjection; Arrays.asList gives a fixed-size view over
    * DownloadManager.PROJECTION.
    */
   public static final List allColumns;

   static {
      for (int i = 0; i < columns.length; i++) {
         allowedColumns.add(columns[i]);
      }
      allColumns = Arrays.asList(DownloadManager.PROJECTION);
   }

   @Override
   public boolean onCreate() {
      // No setup here; the database opens on the first call that needs it.
      return true;
   }

   public String getType(Uri uri) {
      // No MIME type is reported for any URI.
      return null;
   }

   /**
    * After this call the key is present in to: the caller's string if one was given, otherwise
    * defValue. Example: with title absent, to gets title set to the empty string.
    */
   public final void copyStringWithDefault(String key, ContentValues from, ContentValues to, String defValue) {
      this.copyStringValue(key, from, to);
      if (!to.containsKey(key)) {
         to.put(key, defValue);
      }

   }

   /**
    * Only a non-null value is copied, so an absent key leaves any existing entry in to unchanged;
    * getAsString gives the text form of a non-string value.
    */
   public final void copyStringValue(String key, ContentValues from, ContentValues to) {
      String value = from.getAsString(key);
      if (value != null) {
         to.put(key, value);
      }

   }

   /**
    * A null result from getAsBoolean, from an absent key or a value it cannot convert, copies
    * nothing.
    */
   public final void copyBooleanValue(String key, ContentValues from, ContentValues to) {
      Boolean value = from.getAsBoolean(key);
      if (value != null) {
         to.put(key, value);
      }

   }

   /**
    * An absent value, or one getAsInteger cannot convert, is skipped rather than stored as null.
    */
   public final void copyIntegerValue(String key, ContentValues from, ContentValues to) {
      Integer value = from.getAsInteger(key);
      if (value != null) {
         to.put(key, value);
      }

   }

   @Override
   public synchronized Uri insert(Uri uri, ContentValues values) {
      if (this.dbHelper == null) {
         this.dbHelper = new DatabaseHelper(this.getContext());
      }

      SQLiteDatabase db = this.dbHelper.getWritableDatabase();
      // The match is used only for notifyUriChanged; insert does not reject any URI pattern.
      int match = getUriMatcher(getContext()).match(uri);
      // Absent and false both leave isPublicApi false; it gates copying allowed_network_types and
      // allow_roaming below.
      boolean isPublicApi = values.getAsBoolean("is_public_api") == Boolean.TRUE;
      // Unlike most fields, which are copied only if present, the thread count is always stored,
      // as 0 when the key is absent.
      int download_thread_num = values.containsKey("download_thread_num") ? values.getAsInteger("download_thread_num") : 0;
      ContentValues filteredValues = new ContentValues();
      this.copyStringValue("uri", values, filteredValues);
      this.copyStringValue("entity", values, filteredValues);
      this.copyBooleanValue("no_integrity", values, filteredValues);
      this.copyStringValue("hint", values, filteredValues);
      this.copyStringValue("mimetype", values, filteredValues);
      this.copyBooleanValue("is_public_api", values, filteredValues);
      this.copyStringValue("mediaprovider_uri", values, filteredValues);
      this.copyStringValue("_data", values, filteredValues);
      this.copyIntegerValue("download_type", values, filteredValues);
      filteredValues.put("download_thread_num", download_thread_num);
      this.copyStringValue("origin_path", values, filteredValues);
      this.copyBooleanValue("is_move_file", values, filteredValues);
      this.copyStringWithDefault("video_cover", values, filteredValues, "");
      this.copyStringWithDefault("video_duration", values, filteredValues, "");
      Integer dest = values.getAsInteger("destination");
      if (dest != null) {
         String hint = values.getAsString("hint");
         // Destination 4, which the permission message calls DESTINATION_FILE_URI, needs
         // WRITE_EXTERNAL_STORAGE unless the hint lies inside the app's data directory or its
         // external base directory; enforcePermission throws SecurityException when the caller
         // lacks it.
         if (dest == 4 && !this.isAllowedDestination(hint)) {
            Context context = this.getContext();
            if (context != null) {
               context.enforcePermission("android.permission.WRITE_EXTERNAL_STORAGE", Binder.getCallingPid(), Binder.getCallingUid(), "need WRITE_EXTERNAL_STORAGE permission to use DESTINATION_FILE_URI");
            }
         }

         filteredValues.put("destination", dest);
      }

      // Visibility defaults to 2 when the caller gives none.
      Integer vis = values.getAsInteger("visibility");
      if (vis == null) {
         filteredValues.put("visibility", 2);
      } else {
         filteredValues.put("visibility", vis);
      }

      this.copyIntegerValue("control", values, filteredValues);
      // getAsLong gives null when total_bytes is absent, and that null is stored.
      filteredValues.put("total_bytes", values.getAsLong("total_bytes"));
      // A new row starts with no bytes downloaded, whatever the caller sent.
      filteredValues.put("current_bytes", 0);
      Integer destination = values.getAsInteger("destination");
      // Destination 6 rows are stored as status 200 and skip the service start below; every other
      // row starts at 190, the status that update treats as pending. Example: no destination gives
      // 190.
      int status = destination != null && destination == 6 ? 200 : 190;
      filteredValues.put("status", status);
      filteredValues.put("lastmod", System.currentTimeMillis());
      this.copyStringValue("notificationextras", values, filteredValues);
      this.copyStringValue("cookiedata", values, filteredValues);
      this.copyStringValue("useragent", values, filteredValues);
      this.copyStringValue("referer", values, filteredValues);
      // The row records the calling uid; only a caller whose uid is 0 may replace it with a uid
      // supplied in values.
      filteredValues.put("uid", Binder.getCallingUid());
      if (Binder.getCallingUid() == 0) {
         this.copyIntegerValue("uid", values, filteredValues);
      }

      this.copyStringWithDefault("title", values, filteredValues, "");
      this.copyStringWithDefault("description", values, filteredValues, "");
      // When the caller leaves this flag unset, rows with no destination are shown and rows with
      // any destination are hidden. Example: destination 4 and no flag stores false.
      if (values.containsKey("is_visible_in_downloads_ui")) {
         this.copyBooleanValue("is_visible_in_downloads_ui", values, filteredValues);
      } else {
         boolean isDestinationSet = destination != null;
         filteredValues.put("is_visible_in_downloads_ui", !isDestinationSet);
      }

      if (isPublicApi) {
         this.copyIntegerValue("allowed_network_types", values, filteredValues);
         this.copyBooleanValue("allow_roaming", values, filteredValues);
      }

      // SQLite's insert returns -1 on failure instead of throwing; no headers are written then.
      long rowID = db.insert("downloads", null, filteredValues);
      if (rowID == -1L) {
         return null;
      } else {
         // Header rows are written after the download row because they need its rowID as
         // download_id.
         this.insertRequestHeaders(db, rowID, values);
         this.notifyUriChanged(uri, match);
         // Destination 6 rows were stored as finished, so only other rows call getFilter and make
         // sure the download service is running.
         if (destination == null || destination != 6) {
            DownloadManager.getInstance(this.getContext()).getFilter();
            DownloadManager.getInstance(this.getContext()).ensureServiceRunning(false);
         }

         // Rows flagged is_move_file are stored but not started here; an absent flag reads as false.
         if (values.getAsBoolean("is_move_file") != Boolean.TRUE) {
            // Like the column, an absent download_type is 0.
            Integer type = values.getAsInteger("download_type");
            DownloadStarter.start(this.getContext(), rowID, values.getAsString("uri"), values.getAsString("mimetype"), values.getAsString("referer"), type == null ? 0 : type, values.getAsLong("total_bytes"));
         }

         // Example: rowID 42 returns the base content URI with segment 42 appended.
         return ContentUris.withAppendedId(DownloadUris.getContentUri(this.getContext()), rowID);
      }
   }

   public final boolean isAllowedDestination(String path) {
      if (TextUtils.isEmpty(path)) {
         return false;
      } else {
         String dataDir;
         try {
            // A file hint and the data directory are compared in their canonical forms, so ".."
            // segments cannot leave the folder.
            path = path.startsWith("file:///") ? "file://" + new File(Uri.parse(path).getPath()).getCanonicalPath() : path;
            dataDir = this.getContext().getDataDir().getCanonicalPath();
         } catch (IOException e) {
            return false;
         }
         if (path.startsWith("file://" + dataDir)) {
            return true;
         } else {
            return this.isExternalStoragePath(path);
         }
      }
   }

   public final boolean isExternalStoragePath(String path) {
      String externalDir = this.getContext().getExternalFilesDir(null).getAbsolutePath();
      // drop the trailing "files" segment to get the app's external base directory
      String baseExternalDir = externalDir.substring(0, externalDir.length() - 5);
      return path.startsWith("file://" + baseExternalDir);
   }

   public final void insertRequestHeaders(SQLiteDatabase db, long downloadId, ContentValues values) {
      ContentValues rowValues = new ContentValues();
      // rowValues is reused: download_id stays set while header and value are overwritten for each
      // insert.
      rowValues.put("download_id", downloadId);

      for (Map.Entry entry : values.valueSet()) {
         String key = (String)entry.getKey();
         if (key.startsWith("http_header_")) {
            String headerLine = entry.getValue().toString();
            if (!headerLine.contains(":")) {
               throw new IllegalArgumentException("Invalid HTTP header line: " + headerLine);
            }

            // Limit 2 splits only at the first colon, so later colons stay in the value, e.g.
            // "Host: a:8080" gives value a:8080.
            String[] parts = headerLine.split(":", 2);
            rowValues.put("header", parts[0].trim());
            rowValues.put("value", parts[1].trim());
            db.insert("request_headers", null, rowValues);
         }
      }

   }

   @Override
   public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
      if (this.dbHelper == null) {
         this.dbHelper = new DatabaseHelper(this.getContext());
      }

      // The selection is checked against allowedColumns before the database is opened.
      QueryValidator.checkColumns(where, allowedColumns);
      SQLiteDatabase db = this.dbHelper.getWritableDatabase();
      boolean startService = false;
      // The service is started when a row is marked deleted=1, when the status is set to pending
      // (190), or when a scanned or bypass_recommended_size_limit key is present with any value.
      if (values.containsKey("deleted")) {
         Integer delete = values.getAsInteger("deleted");
         if (delete == 1) {
            startService = true;
         }
      }

      Integer status = values.getAsInteger("status");
      boolean isPending = status != null && status == 190;
      boolean scanned = values.containsKey("scanned");
      boolean bypassRecommendedSizeLimit = values.containsKey("bypass_recommended_size_limit");
      if (isPending || bypassRecommendedSizeLimit || scanned) {
         startService = true;
      }

      int updateCount = 0;
      int match = getUriMatcher(this.getContext()).match(uri);
      // The headers of one download (5) live in request_headers.
      if (match == 5) {
         // The header update is scoped only by the download id from the URI: the caller's where is
         // not applied and no change is notified.
         return db.update("request_headers", values, "download_id=?", new String[]{this.getDownloadId(uri)});
      }
      if (match != 3 && match != 4) {
         throw new UnsupportedOperationException("Cannot update URI: " + uri);
      } else {
         SelectionBuilder selectionBuilder = this.buildSelection(uri, where, whereArgs, match);
         // An empty values set changes nothing but still notifies observers and may start the
         // service.
         if (values.size() > 0) {
            try {
               updateCount = db.update("downloads", values, selectionBuilder.getSql(), selectionBuilder.getArgs());
            } catch (Exception e) {
            }
         }

         this.notifyUriChanged(uri, match);
         if (startService) {
            Context context = this.getContext();
            if (context != null) {
               DownloadManager.getInstance(context).ensureServiceRunning(false);
            }
         }

         return updateCount;
      }
   }

   @Override
   public synchronized int delete(Uri uri, String where, String[] whereArgs) {
      if (this.dbHelper == null) {
         this.dbHelper = new DatabaseHelper(this.getContext());
      }

      QueryValidator.checkColumns(where, allowedColumns);
      SQLiteDatabase db = this.dbHelper.getWritableDatabase();
      int count = 0;
      int match = getUriMatcher(this.getContext()).match(uri);
      // Header URIs (5) cannot be deleted directly; their rows are removed together with their
      // download.
      if (match != 3 && match != 4) {
         throw new UnsupportedOperationException("Cannot delete URI: " + uri);
      } else {
         SelectionBuilder selectionBuilder = this.buildSelection(uri, where, whereArgs, match);
         // Header rows are found through the downloads rows that this selection matches, so they
         // must go first; deleting downloads first would leave their headers behind.
         this.deleteRequestHeaders(db, selectionBuilder.getSql(), selectionBuilder.getArgs());
         count = db.delete("downloads", selectionBuilder.getSql(), selectionBuilder.getArgs());
         this.notifyUriChanged(uri, match);
         return count;
      }
   }

   /**
    * Queries the ids matching the same selection and deletes the request_headers rows of each id;
    * when nothing matches, the cursor is already after the last row and the loop does nothing.
    */
   public final void deleteRequestHeaders(SQLiteDatabase db, String where, String[] whereArgs) {
      String[] projection = new String[]{"_id"};
      Cursor cursor = db.query("downloads", projection, where, whereArgs, null, null, null, null);

      try {
         cursor.moveToFirst();

         while (!cursor.isAfterLast()) {
            long id = cursor.getLong(0);
            String idWhere = "download_id=" + id;
            db.delete("request_headers", idWhere, null);
            cursor.moveToNext();
         }
      } finally {
         cursor.close();
      }

   }

   @Override
   public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Going through query applies the same URI and column checks; a header URI fails there
      // because a projection is given.
      Cursor cursor = this.query(uri, new String[]{"_data"}, null, null, null);

      String path;
      try {
         // query returns null on any internal exception, which is reported here as no entry.
         int count = cursor != null ? cursor.getCount() : 0;
         if (count != 1) {
            if (count == 0) {
               throw new FileNotFoundException("No entry for " + uri);
            }

            throw new FileNotFoundException("Multiple items at " + uri);
         }

         path = "";
         if (cursor != null) {
            cursor.moveToFirst();
            path = cursor.getString(0);
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }

      }

      // Checks run in order: missing path, path outside the allowed directories, then any mode
      // other than read-only.
      if (path == null) {
         throw new FileNotFoundException("No filename found.");
      } else if (!QueryValidator.isValidPath(path, StorageDirs.getInstance(this.getContext()).getAllowedPaths())) {
         throw new FileNotFoundException("Invalid filename: " + path);
      } else if (!"r".equals(mode)) {
         throw new FileNotFoundException("Bad mode for " + uri + ": " + mode);
      } else {
         // open throws FileNotFoundException itself when the file cannot be opened.
         ParcelFileDescriptor ret = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
         if (ret == null) {
            throw new FileNotFoundException("couldn't open file");
         } else {
            return ret;
         }
      }
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Locks on the provider like the synchronized entry points, so helper creation and reads do
      // not overlap with writes.
      synchronized (this) {
         try {
            if (this.dbHelper == null) {
               this.dbHelper = new DatabaseHelper(this.getContext());
            }

            QueryValidator.checkColumns(selection, allowedColumns);
            QueryValidator.checkProjection(projection, allowedColumns, allColumns);
            QueryValidator.checkSortOrder(sortOrder, allowedColumns);
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();
            int match = getUriMatcher(this.getContext()).match(uri);
            if (match == -1) {
               throw new IllegalArgumentException("Unknown URI: " + uri);
            }

            // Header queries take their filter only from the URI id, so any projection, selection
            // or sort order is refused.
            if (match == 5) {
               if (projection != null || selection != null || sortOrder != null) {
                  throw new UnsupportedOperationException("Request header queries do not support projections, selections or sorting");
               }

               return this.queryRequestHeaders(db, uri);
            }

            SelectionBuilder selectionBuilder = this.buildSelection(uri, selection, selectionArgs, match);
            // A null projection returns every column of downloads.
            Cursor ret = db.query("downloads", projection, selectionBuilder.getSql(), selectionBuilder.getArgs(), null, null, sortOrder);
            if (ret != null) {
               Context context = this.getContext();
               if (context != null) {
                  ContentResolver cr = context.getContentResolver();
                  // The cursor watches the request URI, so notifyChange calls on that URI refresh
                  // its observers.
                  ret.setNotificationUri(cr, uri);
               }
            }

            return ret;
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * The id is the second path segment, which UriMatcher's # has already limited to digits for a
    * header URI.
    */
   public final Cursor queryRequestHeaders(SQLiteDatabase db, Uri uri) {
      String downloadId = this.getDownloadId(uri);
      String where = "download_id=" + downloadId;
      String[] projection = new String[]{"header", "value"};
      return db.query("request_headers", projection, where, null, null, null, null);
   }

   /**
    * Notifies the base content URI, with the id appended only for a single-download URI (4).
    * Example: all_downloads/7 notifies the base URI plus /7, while all_downloads notifies the base
    * URI.
    */
   public final void notifyUriChanged(Uri uri, int match) {
      Long downloadId = null;
      if (match == 4) {
         downloadId = Long.parseLong(this.getDownloadId(uri));
      }

      Uri baseUri = DownloadUris.getContentUri(this.getContext());
      if (downloadId != null) {
         baseUri = ContentUris.withAppendedId(baseUri, downloadId);
      }

      Context context = this.getContext();
      if (context != null) {
         ContentResolver contentResolver = context.getContentResolver();
         contentResolver.notifyChange(baseUri, null);
      }

   }

   /**
    * The caller's where and args come first, then a single-download URI appends "_id = ?" with its
    * id. Example: "status=?" with ["190"] on all_downloads/7 gives "(status=?) AND (_id = ?)" with
    * ["190", "7"].
    */
   public final SelectionBuilder buildSelection(Uri uri, String where, String[] whereArgs, int match) {
      SelectionBuilder builder = new SelectionBuilder();
      builder.addClause(where, whereArgs);
      if (match == 4) {
         builder.addClause("_id = ?", this.getDownloadId(uri));
      }

      return builder;
   }

   /**
    * Segment 0 is all_downloads and segment 1 the id; URIs without a second segment throw
    * IndexOutOfBoundsException.
    */
   public final String getDownloadId(Uri uri) {
      return uri.getPathSegments().get(1);
   }

   /**
    * Three patterns under the provider's authority: all_downloads (3), all_downloads/# (4) and
    * all_downloads/#/headers (5); anything else matches -1.
    */
   public static UriMatcher getUriMatcher(Context context) {
      if (uriMatcher == null) {
         uriMatcher = new UriMatcher(-1);
         uriMatcher.addURI(DownloadUris.getAuthority(context), "all_downloads", 3);
         uriMatcher.addURI(DownloadUris.getAuthority(context), "all_downloads/#", 4);
         uriMatcher.addURI(DownloadUris.getAuthority(context), "all_downloads/#/headers", 5);
      }

      return uriMatcher;
   }

   /**
    * Opens downloads.db at version 115; a new database runs every step from 100 to 115, and an
    * existing one runs the steps after its stored version.
    */
   public final class DatabaseHelper extends SQLiteOpenHelper {
      public DatabaseHelper(Context context) {
         super(context, "downloads.db", null, 115);
      }

      @Override
      public void onCreate(SQLiteDatabase db) {
         // Creation reuses the upgrade path: oldV 0 is remapped to 99, so steps 100 through 115
         // build the full schema.
         this.onUpgrade(db, 0, 115);
      }

      @Override
      public synchronized void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
         // version 31 databases continue at 101; unknown versions are rebuilt from 100
         if (oldV == 31) {
            oldV = 100;
         } else if (oldV < 100 || oldV > newV) {
            oldV = 99;
         }

         // Each pass raises oldV and applies that step, so stored version 108 runs steps 109
         // through 115. Version 50 becomes 99, so step 100 recreates downloads and every later
         // step follows.
         while(true) {
            ++oldV;
            if (oldV > newV) {
               return;
            }

            this.upgradeVersion(db, oldV);
         }
      }

      /**
       * Replaces nulls one column at a time: current_bytes 0, total_bytes -1, title and
       * description empty. Each call must hold a single entry, because updateNullColumns builds
       * its where from the first entry and clears the set afterwards.
       */
      public final void fillDefaultValues(SQLiteDatabase db) {
         ContentValues values = new ContentValues();
         values.put("current_bytes", 0);
         this.updateNullColumns(db, values);
         values.put("total_bytes", -1);
         this.updateNullColumns(db, values);
         values.put("title", "");
         this.updateNullColumns(db, values);
         values.put("description", "");
         this.updateNullColumns(db, values);
      }

      /**
       * Applies the single schema step named by its target version. Cases that break instead of
       * returning fall through to the addColumn after the switch, so 102 adds
       * allowed_network_types and 104 adds bypass_recommended_size_limit, both as INTEGER NOT NULL
       * DEFAULT 0. An unlisted number throws IllegalStateException.
       */
      public final void upgradeVersion(SQLiteDatabase db, int oldV) {
         String type = "INTEGER NOT NULL DEFAULT 0";
         String col;
         switch(oldV) {
         case 100:
            // Step 100 drops any existing downloads table, so a rebuilt database loses its rows.
            this.createDownloadsTable(db);
            return;
         case 101:
            this.createRequestHeadersTable(db);
            return;
         case 102:
            this.addColumn(db, "downloads", "is_public_api", type);
            this.addColumn(db, "downloads", "allow_roaming", type);
            col = "allowed_network_types";
            break;
         case 103:
            col = "is_visible_in_downloads_ui";
            type = "INTEGER NOT NULL DEFAULT 1";
            this.addColumn(db, "downloads", col, type);
            return;
         case 104:
            col = "bypass_recommended_size_limit";
            break;
         case 105:
            this.fillDefaultValues(db);
            return;
         case 106:
            col = "deleted";
            type = "BOOLEAN NOT NULL DEFAULT 0";
            this.addColumn(db, "downloads", col, type);
            return;
         case 107:
            col = "errorMsg";
            this.addColumn(db, "downloads", col, "TEXT");
            return;
         case 108:
            this.addColumn(db, "downloads", "scanned", "BOOLEAN");
            col = "mediaprovider_uri";
            this.addColumn(db, "downloads", col, "TEXT");
            return;
         case 109:
            this.addColumn(db, "downloads", "threads_msg", "TEXT");
            this.addColumn(db, "downloads", "is_support_range", "BOOLEAN");
            col = "uri_location";
            this.addColumn(db, "downloads", col, "TEXT");
            return;
         case 110:
            this.addColumn(db, "downloads", "download_thread_num", type);
            this.addColumn(db, "downloads", "download_type", type);
            col = "origin_path";
            this.addColumn(db, "downloads", col, "TEXT");
            return;
         case 111:
            col = "is_move_file";
            this.addColumn(db, "downloads", col, "BOOLEAN");
            return;
         case 112:
            col = "remark";
            this.addColumn(db, "downloads", col, "TEXT");
            return;
         case 113:
            col = "m3u8_list";
            this.addColumn(db, "downloads", col, "TEXT");
            return;
         case 114:
            col = "video_cover";
            this.addColumn(db, "downloads", col, "TEXT");
            return;
         case 115:
            col = "video_duration";
            this.addColumn(db, "downloads", col, "TEXT");
            return;
         default:
            throw new IllegalStateException("Don't know how to upgrade to " + oldV);
         }

          this.addColumn(db, "downloads", col, type);
      }

      /**
       * SQLite raises an error if the column already exists, so each step may run only once per
       * database.
       */
      public final void addColumn(SQLiteDatabase db, String dbTable, String columnName, String columnDefinition) {
         db.execSQL("ALTER TABLE " + dbTable + " ADD COLUMN " + columnName + " " + columnDefinition);
      }

      public final void createDownloadsTable(SQLiteDatabase db) {
         db.execSQL("DROP TABLE IF EXISTS downloads");
         db.execSQL("CREATE TABLE downloads(_id INTEGER PRIMARY KEY AUTOINCREMENT,uri TEXT, method INTEGER, entity TEXT, no_integrity BOOLEAN, hint TEXT, otaupdate BOOLEAN, _data TEXT, mimetype TEXT, destination INTEGER, no_system BOOLEAN, visibility INTEGER, control INTEGER, status INTEGER, numfailed INTEGER, lastmod BIGINT, notificationpackage TEXT, notificationclass TEXT, notificationextras TEXT, cookiedata TEXT, useragent TEXT, referer TEXT, total_bytes INTEGER, current_bytes INTEGER, etag TEXT, uid INTEGER, otheruid INTEGER, title TEXT, description TEXT);");
      }

      public final void createRequestHeadersTable(SQLiteDatabase db) {
         db.execSQL("DROP TABLE IF EXISTS request_headers");
         // Header rows link to downloads only by download_id, with no foreign key, which is why
         // delete removes them explicitly.
         db.execSQL("CREATE TABLE request_headers(id INTEGER PRIMARY KEY AUTOINCREMENT,download_id INTEGER NOT NULL,header TEXT NOT NULL,value TEXT NOT NULL);");
      }

      /**
       * Sets the named column to the given value in every downloads row where it is null, then
       * clears values for the next call. Example: total_bytes=-1 runs UPDATE downloads SET
       * total_bytes=-1 WHERE total_bytes is null.
       */
      public final void updateNullColumns(SQLiteDatabase db, ContentValues values) {
         StringBuilder query = new StringBuilder();
         Map.Entry<String, Object> entry = values.valueSet().iterator().next();
         query.append(entry.getKey() + " is null");
         db.update("downloads", values, query.toString(), null);
         values.clear();
      }
   }

   /**
    * Builds a where clause and its positional arguments: each clause is parenthesised and ANDed to
    * the earlier ones, and arguments keep the order their clauses were added in, matching the ?
    * placeholders.
    */
   public static class SelectionBuilder {
      public List args = new ArrayList();
      public StringBuilder clause = new StringBuilder();

      public String getSql() {
         return this.clause.toString();
      }

      /**
       * A null or empty where is skipped together with its args. A String[] passed here becomes
       * the varargs array itself, so each selection argument is added separately; a null array
       * adds none.
       */
      public void addClause(String where, Object... args) {
         if (where != null && !where.isEmpty()) {
            if (this.clause.length() != 0) {
               this.clause.append(" AND ");
            }

            this.clause.append("(");
            this.clause.append(where);
            this.clause.append(")");
            if (args != null) {
               for(Object arg : args) {
                  this.args.add(arg.toString());
               }

            }
         }
      }

      /**
       * An empty builder gives an empty array, and getSql an empty string, which SQLiteDatabase
       * treats as no filter.
       */
      public String[] getArgs() {
         String[] array = new String[this.args.size()];
         array = (String[])this.args.toArray(array);
         return array;
      }
   }
}
