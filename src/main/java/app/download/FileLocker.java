/*
 * Keeps a lock file open through a FileOutputStream and tries an exclusive FileChannel lock on it,
 * so that only one holder owns the file at a time. The constructor creates the file and opens the
 * channel, swallowing every failure, which can leave lockFile or channel null; tryAcquire then
 * returns false. destroy is meant to be called last: it releases the lock, closes the channel and
 * stream, and deletes the file.
 */
package app.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import ioutil.FileUtils;
import apollo.download.MimeTypes;

/**
 * 使用 FileLock 与 FileChannel 管理锁文件。
 */
public final class FileLocker {

   public File lockFile;
   public FileChannel channel;
   public FileLock fileLock;
   public final Context context;
   public FileOutputStream outputStream;

   public FileLocker(Context context, String dirPath, String fileName) {
      this.context = context;

      try {
         this.lockFile = new File(dirPath, fileName);
         if (!this.lockFile.exists()) {
            FileUtils.createParentDirs(lockFile);
            this.lockFile.createNewFile();
         }

         // Opening with append false truncates the file; only the lock on it is used, never its
         // contents.
         this.outputStream = new FileOutputStream(this.lockFile, false);
         this.channel = this.outputStream.getChannel();

      } catch (Throwable ignored) {
      }

   }

   public final void closeStreams() {
      if (this.channel != null) {
         // The channel is closed before the stream, and both fields are nulled, so a second call
         // does nothing.
         MimeTypes.closeQuietly(this.channel);
         this.channel = null;
      }

      if (this.outputStream != null) {
         MimeTypes.closeQuietly(this.outputStream);
         this.outputStream = null;
      }

   }

   public final void releaseLock() {
      if (this.fileLock != null) {
         try {
            this.fileLock.release();
            // The field is cleared only if release succeeds; if release throws, the old lock stays
            // referenced.
            this.fileLock = null;
         } catch (Throwable ignored) {
         }
      }

   }

   public final synchronized boolean tryAcquire() {
      if (this.lockFile == null) {
         return false;
      } else if (this.fileLock != null && this.fileLock.isValid()) {
         return true;
      } else if (this.channel == null) {
         return false;
      } else {
         try {
            // tryLock returns null when another process holds the lock, and throws when this JVM
            // already holds an overlapping lock; both cases end in false.
            this.fileLock = this.channel.tryLock();
            if (this.fileLock != null) {
               return true;
            }
         } catch (Throwable ignored) {
         }

         return false;
      }
   }

   public final synchronized void destroy() {
      this.releaseLock();
      this.closeStreams();
      if (this.lockFile != null && this.lockFile.exists()) {
         this.lockFile.delete();
      }

      // With lockFile null, every later tryAcquire on this instance returns false.
      this.lockFile = null;
   }
}
