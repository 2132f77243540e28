/*
 * Holds static lookup tables built once when the class loads: extension to type code and MIME
 * type, MIME type to type code, and MIME type to extension. addMapping fills all three at once,
 * and the static block then derives extensionList from the extension keys. It also supplies the
 * download folder path and a close helper that does not throw.
 */
package apollo.download;

import android.content.Context;
import android.os.Environment;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public abstract class MimeTypes {

    /**
     * Pairs the type code with the MIME type for one extension.
     */
    public static class MimeEntry {
        public int type;
        public String mimeType;

        public MimeEntry(int type, String mimeType) {
            this.type = type;
            this.mimeType = mimeType;
        }
    }

    /**
     * Keys are uppercase extensions, and HashMap lookups are case-sensitive, so "mp3" finds
     * nothing.
     */
    public static HashMap<String, MimeEntry> mMimeMap;
    public static HashMap<String, Integer> mMimeToType;
    public static HashMap<String, String> mMimeToExtension;

    /**
     * Ignores context and always returns the external storage root plus "/apollo_download/", with
     * a trailing slash.
     */
    public static String getDownloadDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/apollo_download/";
    }

    /**
     * A null argument is skipped, and an IOException is printed, not thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null)
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
    }

    /**
     * Later mappings replace earlier ones in the reverse maps: "audio/midi" ends at RTTTL and 11,
     * "video/mp4" at M4V and 22, and "image/jpeg" at JPEG.
     */
    public static void addMapping(String extension, int type, String mimeType) {
        mMimeMap.put(extension, new MimeEntry(type, mimeType));
        mMimeToType.put(mimeType, Integer.valueOf(type));
        mMimeToExtension.put(mimeType, extension);
    }

    static {
        mMimeMap = new HashMap<>();
        mMimeToType = new HashMap<>();
        mMimeToExtension = new HashMap<>();

        addMapping("APK", 0, "application/vnd.android.package-archive");
        addMapping("MP3", 1, "audio/mpeg");
        addMapping("M4A", 2, "audio/mp4");
        addMapping("WAV", 3, "audio/x-wav");
        addMapping("AMR", 4, "audio/amr");
        addMapping("AWB", 5, "audio/amr-wb");
        addMapping("WMA", 6, "audio/x-ms-wma");
        addMapping("OGG", 7, "application/ogg");
        addMapping("MID", 11, "audio/midi");
        addMapping("XMF", 11, "audio/midi");
        addMapping("RTTTL", 11, "audio/midi");
        addMapping("SMF", 12, "audio/sp-midi");
        addMapping("IMY", 13, "audio/imelody");
        addMapping("MP4", 21, "video/mp4");
        addMapping("M4V", 22, "video/mp4");
        addMapping("3GP", 23, "video/3gpp");
        addMapping("3GPP", 23, "video/3gpp");
        addMapping("3G2", 24, "video/3gpp2");
        addMapping("3GPP2", 24, "video/3gpp2");
        addMapping("FLV", 25, "video/x-flv");
        addMapping("WMV", 26, "video/x-ms-wmv");
        addMapping("JPG", 31, "image/jpeg");
        addMapping("JPEG", 31, "image/jpeg");
        addMapping("GIF", 32, "image/gif");
        addMapping("PNG", 33, "image/png");
        addMapping("BMP", 34, "image/x-ms-bmp");
        addMapping("WBMP", 35, "image/vnd.wap.wbmp");
        addMapping("WEBP", 36, "image/webp");
        addMapping("M3U", 41, "audio/x-mpegurl");
        addMapping("PLS", 42, "audio/x-scpls");
        addMapping("WPL", 43, "application/vnd.ms-wpl");

        // Joins the 31 extension keys with commas in HashMap iteration order, which need not
        // follow the order of the calls above.
        StringBuilder str = new StringBuilder();
        Iterator<String> iter = mMimeMap.keySet().iterator();
        while (iter.hasNext()) {
            if (str.length() > 0) {
                str.append(',');
            }
            str.append(iter.next());
        }
        extensionList = str.toString();
    }

    /**
     * This field has no initializer, so the value set in the static block stays; adding one would
     * run after the block and overwrite it.
     */
    public static String extensionList;
}
