package app.config;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.File;

import app.core.SdkFacade;
import app.device.PackageInfoUtils;
import app.download.ApkFileUtils;
import app.download.ImageLoader;
import task.TaskRecord;
import task.TaskStore;

/**
 * One upgrade offer for a package (TaskRecord plus the installed package's version), carried
 * between the receivers, the prompt screens and the notification actions as intent extras.
 */
public class ActionConfig {
    public static final int ACTION_STORE = 1;
    public static final int ACTION_WEB_VIEW = 2;
    public static final int ACTION_DEEP_LINK = 3;
    public static final int ACTION_APP_INSTALL = 4;
    public static final int ACTION_LINK = 5;

    public String signature;
    public String packageName;
    public int versionCode;
    public String versionName;
    public int flags;
    /** The target of the action: store page, web page, deep link or APK address. */
    public String url;
    public String md5;
    public long size;
    /** The APK file address (also the fallback of a deep link). */
    public String downloadUrl;
    public String name;
    public String text;
    public String notifyText;
    public String imageUrl;
    public String button;
    public int action;
    public int style;
    public String notifyTitle;
    public String notifyIntent;
    public String label;
    public String iconUrl;
    public String bannerUrl;
    public long timestamp;
    /** The installed version of the package, -1 when it is not installed. */
    public int installedVersionCode = -1;

    public ActionConfig() {
    }

    public ActionConfig(String signature, String packageName, int versionCode, String versionName, int flags,
                        String url, String md5, long size, String mediaUrl, String title, String text,
                        String notifyText, String imageUrl, String button, int action, int style,
                        String notifyTitle, String notifyIntent, String label, String icon, long timestamp,
                        PackageInfo packageInfo) {
        this.signature = signature;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.flags = flags;
        this.url = url;
        this.md5 = md5;
        this.size = size;
        this.downloadUrl = mediaUrl;
        this.name = title;
        this.text = text;
        this.notifyText = notifyText;
        this.imageUrl = imageUrl;
        this.button = button;
        this.action = action;
        this.style = style;
        this.notifyTitle = notifyTitle;
        this.notifyIntent = notifyIntent;
        this.label = label;
        this.iconUrl = icon;
        this.timestamp = timestamp;
        this.installedVersionCode = packageInfo != null ? packageInfo.versionCode : -1;
    }

    public ActionConfig(TaskRecord record, PackageInfo packageInfo) {
        this(TaskStore.computeSignature(record), record.packageName, record.versionCode, record.versionName,
                record.flags, record.url, record.md5, record.size, record.mediaUrl, record.title, record.text,
                record.notifyText, record.imageUrl, record.button, record.action, record.style,
                record.notifyTitle, record.notifyIntent, record.label, record.icon, record.timestamp, packageInfo);
        this.bannerUrl = record.bannerUrl;
    }

    public boolean isAutoShow() {
        return (flags & 1) != 0;
    }

    public boolean isAutoUpgrade() {
        return (flags & 2) != 0;
    }

    public boolean isStore() {
        return action == ACTION_STORE;
    }

    public boolean isWebView() {
        return action == ACTION_WEB_VIEW;
    }

    public boolean isDeepLink() {
        return action == ACTION_DEEP_LINK;
    }

    public boolean isAppInstall() {
        return action == ACTION_APP_INSTALL;
    }

    public boolean isLinkBased() {
        return action == ACTION_LINK;
    }

    /** A known action for a package, newer than the installed version, not withdrawn. */
    public boolean isValid() {
        return !TextUtils.isEmpty(packageName) && flags >= 0 && action >= ACTION_STORE && action <= ACTION_LINK
                && versionCode > installedVersionCode;
    }

    /** True when every image the offer names is in the image loader's file cache. */
    public boolean isImagesLoaded() {
        Context context = SdkFacade.getContext();
        for (String image : new String[]{imageUrl, iconUrl, bannerUrl}) {
            if (TextUtils.isEmpty(image)) {
                continue;
            }
            try {
                File file = ImageLoader.getCacheFile(context, image);
                if (file == null || !file.exists() || file.length() <= 0) {
                    return false;
                }
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    /** 2 when the offered version is installed, 1 when its APK is downloaded, else 0. */
    public int getStatus(Context context) {
        if (PackageInfoUtils.getVersionCodeOf(context, packageName) >= versionCode) {
            return 2;
        }
        File apk = ApkFileUtils.getApkFile(context, this);
        return apk != null && apk.exists() ? 1 : 0;
    }

    public void applyTo(Intent intent) {
        intent.putExtra("ac_signature", signature);
        intent.putExtra("ac_packageName", packageName);
        intent.putExtra("ac_versionCode", versionCode);
        intent.putExtra("ac_versionName", versionName);
        intent.putExtra("ac_flags", flags);
        intent.putExtra("ac_url", url);
        intent.putExtra("ac_md5", md5);
        intent.putExtra("ac_size", size);
        intent.putExtra("ac_downloadUrl", downloadUrl);
        intent.putExtra("ac_name", name);
        intent.putExtra("ac_text", text);
        intent.putExtra("ac_notifyText", notifyText);
        intent.putExtra("ac_imageUrl", imageUrl);
        intent.putExtra("ac_button", button);
        intent.putExtra("ac_action", action);
        intent.putExtra("ac_style", style);
        intent.putExtra("ac_notifyTitle", notifyTitle);
        intent.putExtra("ac_notifyIntent", notifyIntent);
        intent.putExtra("ac_label", label);
        intent.putExtra("ac_iconUrl", iconUrl);
        intent.putExtra("ac_bannerUrl", bannerUrl);
        intent.putExtra("ac_timestamp", timestamp);
        intent.putExtra("ac_installedVersionCode", installedVersionCode);
    }

    /** The offer applyTo put on the intent, or null when it carries none. */
    public static ActionConfig fromIntent(Intent intent) {
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("ac_packageName"))) {
            return null;
        }
        ActionConfig config = new ActionConfig();
        config.signature = intent.getStringExtra("ac_signature");
        config.packageName = intent.getStringExtra("ac_packageName");
        config.versionCode = intent.getIntExtra("ac_versionCode", 0);
        config.versionName = intent.getStringExtra("ac_versionName");
        config.flags = intent.getIntExtra("ac_flags", 0);
        config.url = intent.getStringExtra("ac_url");
        config.md5 = intent.getStringExtra("ac_md5");
        config.size = intent.getLongExtra("ac_size", 0);
        config.downloadUrl = intent.getStringExtra("ac_downloadUrl");
        config.name = intent.getStringExtra("ac_name");
        config.text = intent.getStringExtra("ac_text");
        config.notifyText = intent.getStringExtra("ac_notifyText");
        config.imageUrl = intent.getStringExtra("ac_imageUrl");
        config.button = intent.getStringExtra("ac_button");
        config.action = intent.getIntExtra("ac_action", 0);
        config.style = intent.getIntExtra("ac_style", 0);
        config.notifyTitle = intent.getStringExtra("ac_notifyTitle");
        config.notifyIntent = intent.getStringExtra("ac_notifyIntent");
        config.label = intent.getStringExtra("ac_label");
        config.iconUrl = intent.getStringExtra("ac_iconUrl");
        config.bannerUrl = intent.getStringExtra("ac_bannerUrl");
        config.timestamp = intent.getLongExtra("ac_timestamp", 0);
        config.installedVersionCode = intent.getIntExtra("ac_installedVersionCode", -1);
        return config;
    }
}
