/*
 * Two fixed strings: the Android package archive MIME type and the file URI scheme prefix.
 */
package app.device;

/**
 * Values of the install intent built by PackageInfoUtils.
 */
public abstract class ShareConstants {

    public static String mimeType() {
        return "application/vnd.android.package-archive";
    }

    public static String uriPrefix() {
        return "file://";
    }
}
