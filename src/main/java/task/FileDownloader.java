/*
 * Downloads synchronously through HttpURLConnection. The listener takes part in three steps: it
 * supplies the expected length, it checks the finished temporary file, and it is told of success.
 * The parent folder is created first, the whole body is streamed to the temporary file, and then
 * the size check, verify and rename run in that order. Every failure path deletes the temporary
 * file and returns false, and the connection and streams are always released in finally.
 */
package task;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import apollo.download.MimeTypes;
import ioutil.FileUtils;

/**
 * Fetches one address into a file on the calling thread: the body goes to "<file>.tmp", the
 * listener verifies it, and only then is it renamed to the file and onSuccess called. A failed
 * fetch or verification leaves no file and calls nothing.
 */
public abstract class FileDownloader {

    public interface DownloadListener {
        /** The expected length in bytes; 0 when unknown. */
        int getLength();

        void onSuccess(String url, File file);

        boolean verify(String url, File file);
    }

    /**
     * The context argument isn't read by this method.
     */
    public static boolean download(Context context, String url, File file, DownloadListener listener) {
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            FileUtils.createParentDirs(file);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15 seconds: one for connecting and one for each wait between reads.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 fails here, before the temporary file is opened, so there
            // is nothing to delete.
            if (connection.getResponseCode() != 200) {
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Closed before the checks so every byte is on disk when the length is compared and
            // the file renamed. Setting it to null stops finally from closing it a second time.
            out.close();
            out = null;
            int length = listener.getLength();
            // The tests short-circuit in order. For example, with an expected length of 1000 and a
            // file of 998 bytes, the file is deleted and false is returned without verify ever
            // being called. An expected length of 0 or less skips the size check, and a failed
            // rename also counts as failure.
            if ((length > 0 && tmp.length() != length) || !listener.verify(url, tmp) || !tmp.renameTo(file)) {
                tmp.delete();
                return false;
            }
        } catch (Exception e) {
            tmp.delete();
            return false;
        } finally {
            MimeTypes.closeQuietly(out);
            MimeTypes.closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after finally has closed everything and outside the try, so an exception from
        // onSuccess reaches the caller instead of being turned into false.
        listener.onSuccess(url, file);
        return true;
    }
}
