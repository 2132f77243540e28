package app.ads;

import android.content.Context;
import android.os.Bundle;

import app.config.ActionConfig;
import app.core.SdkFacade;
import app.download.ImageLoader;
import app.download2.DownloadManager;
import app.update.ImageCache;

/**
 * The host app's settings for the upgrade offer: the update server address, the official site
 * (name), whether automatic prompts and the download progress show, and hooks that may replace the
 * default toasts (a hook returning true has handled the notice itself).
 */
public class AdSourceConfig {
    /** The update server's offer address (null: the app's shipped "offer_url" in a_global.prop); empty means no offer is fetched. */
    public String offerUrl;
    /** The official site opened by the "oin" route; empty sends store offers to the store. */
    public String name = "";
    public boolean enabled = true;
    public boolean progressVisible = true;
    /** True when the host installs packages itself (a system installer). */
    public boolean silentInstall = false;
    public final ImageLoader imageLoader = new ImageLoader();
    public DownloadManager downloadManager;

    public String getOfferUrl() {
        if (offerUrl == null) {
            offerUrl = SdkFacade.getAssetProperty("a_global.prop", "offer_url", "");
        }
        return offerUrl;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled(Context context) {
        return enabled;
    }

    public boolean isProgressVisible() {
        return progressVisible;
    }

    public boolean hasUpgrade(Context context) {
        return silentInstall;
    }

    /** The settings as a bundle (logged in debug mode). */
    public Bundle getConfigOptions() {
        Bundle options = new Bundle();
        options.putString("offer_url", getOfferUrl());
        options.putString("name", name);
        options.putBoolean("enabled", enabled);
        options.putBoolean("progress_visible", progressVisible);
        return options;
    }

    public ImageCache getSdkInstance() {
        return imageLoader;
    }

    /** Makes sure the download manager exists before an install runs. */
    public void prepare() {
        getDownloadManager();
    }

    public synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            downloadManager = new DownloadManager(SdkFacade.getContext());
        }
        return downloadManager;
    }

    public boolean handleNotice(Context context) {
        return false;
    }

    public boolean handleWarning(Context context, ActionConfig config) {
        return false;
    }

    public boolean handlePresentation(Context context, ActionConfig config) {
        return false;
    }

    public boolean handleError(Context context, ActionConfig config) {
        return false;
    }

    /** Called once an offered package has been installed. */
    public void onUpgraded(Context context, ActionConfig config) {
    }
}
