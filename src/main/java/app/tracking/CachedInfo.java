/*
 * Caches a tracking id and a byte payload for up to 15 seconds, and rebuilds both together when
 * either is stale. refresh first reads a stored identity record from an asset buffer. It then
 * falls back to values from EventManager's config and stamps the time. Both getters share the one
 * timestamp, so a rebuild triggered by one also renews the other.
 */
package app.tracking;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.ByteBuffer;

import app.assets.AssetLoader;
import app.core.SdkFacade;
import app.device.BitSwapper;
import device.params.ParamSource;
import identity.CachedIdentity;

/**
 * 缓存的跟踪信息
 */
public class CachedInfo {

    public static final String cacheKey = BitSwapper.decodeToString(new byte[]{});
    public static final String defaultIdPrefix = BitSwapper.decodeToString(new byte[]{});
    public static final String fallbackIdPrefix = BitSwapper.decodeToString(new byte[]{});

    /**
     * 时间戳(毫秒)
     */
    public long timestamp = 0L;
    /**
     * 缓存的ID
     */
    public String cachedId = null;
    /**
     * 缓存的数据
     */
    public byte[] cachedData = null;

    public String getCachedId() {
        long delta = System.currentTimeMillis() - timestamp;
        // A value is stale when it is more than 15 seconds old or when the clock has moved back (a
        // negative delta); e.g. the initial timestamp of 0 makes the first call refresh.
        String id = (delta < 0 || delta > 15000L) ? "" : this.cachedId;
        if (TextUtils.isEmpty(id)) {
            // 构造信息
            refresh();
            id = cachedId;
        }
        return id;
    }

    public byte[] getCachedData() {
        long delta = System.currentTimeMillis() - timestamp;
        byte[] data = (delta < 0 || delta > 15000L) ? null : this.cachedData;
        if (data == null) {
            // 构造信息
            refresh();
            data = cachedData;
        }
        return data;
    }

    public final void refresh() {
        Context context = SdkFacade.getContext();
        ByteBuffer buffer = AssetLoader.loadBuffer(context, cacheKey);
        CachedIdentity cached = null;
        if (buffer != null) {
            cached = CachedIdentity.parse(buffer);
        }
        String id = null;
        String data = null;
        if (cached != null) {
            id = cached.getId();
            data = cached.getData();
        }
        // 构建跟踪ID
        ParamSource config = EventManager.getInstance().getConfig();
        // Without a stored id, the id becomes the config's SDK tag, or else a prefix chosen by
        // SdkFacade.isEnabled(), followed in both cases by the config's tag name.
        if (TextUtils.isEmpty(id)) {
            String sdkTag = config.getSdkTag();
            if (!TextUtils.isEmpty(sdkTag)) {
                id = sdkTag + config.getTagName();
            } else {
                String prefix = SdkFacade.isEnabled() ? defaultIdPrefix : fallbackIdPrefix;
                id = prefix + config.getTagName();
            }
        }

        // 构建Data数据
        if (TextUtils.isEmpty(data)) {
            data = config.getChannel();
            if (TextUtils.isEmpty(data)) {
                data = "";
            }
        }
        this.cachedId = id;
        // The data string, whether from the stored record or from the config channel, is decoded
        // as Base64 without line wraps, so getCachedData returns decoded bytes.
        this.cachedData = Base64.decode(data, Base64.NO_WRAP);
        this.timestamp = System.currentTimeMillis();
    }


}
