/*
 * Plain mutable holder that TaskStore.parse fills from the offer JSON. It does no checking, and
 * any field missing from the JSON keeps the default that parse gives it.
 */
package task;

/**
 * The stored upgrade offer for one package, as the update server sent it (TaskStore keeps it).
 * action: 1 store, 2 web view, 3 deep link, 4 APK install, 5 link based. flags: bit 1 auto show,
 * bit 2 auto upgrade; negative means the offer is withdrawn. style: 0 notification, 1 prompt screen.
 */
public class TaskRecord {
    public String packageName;
    /**
     * Integer.MIN_VALUE when the offer has no versionCode, the same sentinel loadVersionCode
     * returns when nothing is stored.
     */
    public int versionCode;
    public String versionName;
    public int flags;
    public String url;
    public String md5;
    public long size;
    public String mediaUrl;
    public String title;
    public String text;
    public String notifyText;
    public String imageUrl;
    public String button;
    public int action;
    public int style;
    public String notifyTitle;
    public String notifyIntent;
    public String label;
    public String icon;
    public String bannerUrl;
    /**
     * One of the fields hashed into the stored signature, so a new timestamp alone yields a new
     * signature.
     */
    public long timestamp;
}
