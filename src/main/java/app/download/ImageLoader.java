/*
 * Loads images by URL through three layers: an in-memory LRU of Bitmaps, a per-URL file under the
 * external "nox" directory, and an optional ImageView target. loadBitmap checks the memory cache
 * first, then a non-empty file on disk, and otherwise downloads into that file through
 * FileDownloader. BitmapLoadCallback decodes the file, down-sampled when sizes are given, reports
 * to the LoadCallback and posts the bitmap to the view on the main thread. loadAsync and load run
 * this work on the bolts background executor, and clear deletes both cache directories.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import app.update.ImageCache;

import app.device.BitSwapper;
import app.device.FileDigest;
import app.device.MountPaths;

import task.FileDownloader;

import bolts.Task;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import androidx.collection.LruCache;

public class ImageLoader extends ImageCache {
   /**
    * Static, so all loader instances share one memory cache.
    */
   public static BitmapCache cache = new BitmapCache();

   public static BitmapCache getCache() {
      return cache;
   }

   public static File getCacheFile(Context context, String fileName) {
      File dataDir = context.getExternalFilesDir("nox");
      // getExternalFilesDir returns null when external storage is unavailable; loadBitmap then
      // stops without calling any callback.
      if (dataDir == null) {
         return null;
      } else {
         if (!dataDir.exists()) {
            dataDir.mkdir();
         }

         // The file name is the digest of the given name, which keeps characters that are invalid
         // in file names out of the path.
         return new File(dataDir, FileDigest.stringDigest(fileName));
      }
   }

   public static void loadImage(ImageLoader imageLoader, Context context, String url, LoadCallback callback, ImageView view, int reqWidth, int reqHeight) {
      imageLoader.loadBitmap(context, url, callback, view, reqWidth, reqHeight);
   }

   public final void loadAsync(final Context context, final String url, final LoadCallback callback, final ImageView view, final int reqWidth, final int reqHeight) {
      Task.call(new Callable<Void>() {
         @Override
         public Void call() {
            ImageLoader.loadImage(ImageLoader.this, context, url, callback, view, reqWidth, reqHeight);
            return null;
         }
      }, Task.BACKGROUND_EXECUTOR);
   }

   @Override
   public void clear(Context context) {
      File legacyDir;
      // Deletes a directory whose name is decoded at run time, then the "nox" directory; each
      // deletion ignores its own failure, so one failing does not stop the other.
      if ((legacyDir = context.getExternalFilesDir(BitSwapper.decodeToString(new byte[]{22, -26, -26, 22}))) != null && legacyDir.exists()) {
         try {
            MountPaths.deleteDirectory(legacyDir);
         } catch (Exception ignored) {
         }
      }

      File novaDir;
      if ((novaDir = context.getExternalFilesDir("nox")) != null && novaDir.exists()) {
         try {
            MountPaths.deleteDirectory(novaDir);
         } catch (Exception ignored) {
         }
      }
   }

   public final void loadBitmap(Context context, final String url, LoadCallback callback, final ImageView view, final int reqWidth, final int reqHeight) {
      final Bitmap cached;
      // A memory hit only posts the bitmap to the view and never invokes the callback; a hit with
      // a null view falls through to the disk path.
      if ((cached = (Bitmap)cache.get(url)) != null && view != null) {
         (new Handler(context.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
               view.setImageBitmap(cached);
            }
         });
      } else {
         if (callback != null) {
            final LoadCallback outer;
            outer = callback;
            // The wrapper puts each decoded bitmap into the memory cache before forwarding it, so
            // only loads that pass a callback fill the cache.
            callback = new LoadCallback() {
               @Override
               public void onLoaded(Bitmap bitmap) {
                  ImageLoader.getCache().put(url, bitmap);
                  outer.onLoaded(bitmap);
               }

               @Override
               public void onError(String message) {
                  outer.onError(message);
               }
            };
         }

         File cacheFile;
         if ((cacheFile = getCacheFile(context, url)) == null) {
            return;
         }

         BitmapLoadCallback cb = new BitmapLoadCallback(callback, view, reqWidth, reqHeight);
         // An existing non-empty file is decoded on the calling thread; a missing or empty file is
         // downloaded again.
         if (cacheFile.exists() && cacheFile.length() > 0L) {
            cb.onSuccess(url, cacheFile);
         } else {
            FileDownloader.download(context, url, cacheFile, cb);
         }
      }
   }

   @Override
   public void load(Context context, String url, LoadCallback callback) {
      // Sizes of -1 mean decode at full size, and no view is updated.
      this.loadAsync(context, url, callback, null, -1, -1);
   }

   public static class BitmapLoadCallback implements FileDownloader.DownloadListener {
      // Held strongly: loadBitmap's wrapper callback has no other holder while the download runs.
      public final LoadCallback callback;
      /**
       * The view is held weakly so that a pending download does not keep it alive; if it is
       * collected, the bitmap only reaches the callback.
       */
      public final WeakReference viewRef;
      public int reqWidth;

      /**
       * Bound to the main looper because an ImageView may only be touched on the UI thread.
       */
      public Handler handler;
      public int reqHeight;

      public BitmapLoadCallback(LoadCallback callback, ImageView view) {
         this.callback = callback;
         this.viewRef = new WeakReference<>(view);
         this.handler = new Handler(Looper.getMainLooper());
      }

      public BitmapLoadCallback(LoadCallback callback, ImageView view, int reqWidth, int reqHeight) {
         this(callback, view);
         this.reqWidth = reqWidth;
         this.reqHeight = reqHeight;
      }

      // 每次宽高减半，直到其中一个小于目标尺寸，得到 2 的幂的采样率
      public static BitmapFactory.Options calcSampleOptions(BitmapFactory.Options option, int targetSize) {
         int height = option.outHeight;
         int width = option.outWidth;

         int inSampleSize;
         // Example: a 1000x800 image with targetSize 200 halves to 500x400 (sample 2), then
         // 250x200 (sample 4); then width 125 is below 200, so the loop stops at 4 and decodes
         // about 250x200.
         for(inSampleSize = 1; (width /= 2) >= targetSize && (height /= 2) >= targetSize; inSampleSize *= 2) {
         }

         BitmapFactory.Options options;
         (options = new BitmapFactory.Options()).inSampleSize = inSampleSize;
         return options;
      }

      @Override
      public int getLength() {
         return 0;
      }

      @Override
      public void onSuccess(String url, File file) {
         LoadCallback respCallback = this.callback;
         ImageView imageView = (ImageView)this.viewRef.get();
         int width = this.reqWidth;
         int height = this.reqHeight;
         final Bitmap bmp;
         // The larger requested side serves as the target for both dimensions when sampling.
         bmp = this.decodeBitmap(file, width > height ? width : height);
         // A decode failure goes to onError with the file path, and the view is left unchanged.
         if (bmp == null) {
            if (respCallback != null) {
               respCallback.onError("decode " + file.getAbsolutePath());
            }

         } else {
            if (respCallback != null) {
               respCallback.onLoaded(bmp);
            }

            if (imageView != null) {
               this.handler.post(new Runnable() {
                  public void run() {
                     imageView.setImageBitmap(bmp);
                  }
               });
            }

         }
      }

      @Override
      public boolean verify(String url, File file) {
         // Every downloaded file is accepted without any check.
         return true;
      }

      public final Bitmap decodeBitmap(File file, int targetSize) {
         int reqW;
         int reqH;
         reqW = this.reqWidth;
         reqH = this.reqHeight;
         // -1 或 -2 时按原图解码
         if (reqW == -2 || reqW == -1 || reqH == -2 || reqH == -1) {
            reqH = -1;
            reqW = -1;
         }

         // Non-negative sizes trigger two passes: the first reads only the bounds, and the second
         // decodes with the computed sample size; any other negative size takes the full-size
         // branch.
         if (reqW > -1 && reqH > -1) {
            BitmapFactory.Options option;
            (option = new BitmapFactory.Options()).inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), option);
            return BitmapFactory.decodeFile(file.getAbsolutePath(), calcSampleOptions(option, targetSize));
         } else {

            return BitmapFactory.decodeFile(file.getAbsolutePath());
         }
      }
   }

   public static class BitmapCache extends LruCache {
      public BitmapCache() {
         // Capacity is 20 entries; sizeOf is not overridden, so each bitmap counts as one entry
         // whatever its byte size.
         super(20);
      }

      @Override
      public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
         // Casts LruCache's untyped arguments and forwards them to onEvicted, which only calls the
         // base hook, giving subclasses a typed method to override.
         this.onEvicted(evicted, (String)key, (Bitmap)oldValue, (Bitmap)newValue);
      }

      public void onEvicted(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
         super.entryRemoved(evicted, key, oldValue, newValue);
      }
   }
}
