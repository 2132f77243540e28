package devicelabel;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.Callable;

import app.core.SdkFacade;
import app.device.DeviceInfoUtils;
import app.device.DigestUtils;
import app.device.EncodingUtils;
import app.device.PrefsStore;
import bolts.Task;
import logging.EventLogger;

/**
 * The device label: a SHA-256 over brand, model, android id, channel id and SDK name, kept in the
 * device preferences; plus the Honor/Huawei OAID readers.
 */
public abstract class DeviceLabeler {
    public static final String KEY_LABEL = "device_label";

    public interface Callback {
        void onLabel(String label);
    }

    public static String label(Context context, String channelId, String sdkName) {
        String text = Build.BRAND + "|" + Build.MODEL + "|" + DeviceInfoUtils.getAndroidId(context)
                + "|" + channelId + "|" + sdkName;
        String label = EncodingUtils.toHex(DigestUtils.digest("SHA-256", text.getBytes()));
        if (label != null) {
            PrefsStore.putString(context, KEY_LABEL, label);
        }
        return label;
    }

    /** Labels the device and logs the label when it differs from the stored one. */
    public static void recordDevice(Context context, String channelId, String sdkName) {
        String previous = PrefsStore.getString(context, KEY_LABEL, "");
        String label = label(context, channelId, sdkName);
        if (label != null && !label.equals(previous)) {
            EventLogger.log("device_label", "record", channelId, sdkName);
        }
    }

    /** The stored label, or a new one made in the background; the callback may be null. */
    public static void getDeviceLabelAsync(final Callback callback) {
        Task.call(new Callable<Object>() {
            @Override
            public Object call() {
                Context context = SdkFacade.getContext();
                String label = PrefsStore.getString(context, KEY_LABEL, "");
                if (TextUtils.isEmpty(label)) {
                    label = label(context, SdkFacade.getChannelId(), SdkFacade.getSdkName());
                }
                if (callback != null) {
                    callback.onLabel(label);
                }
                return null;
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    /** Honor's own advertising id client (com.hihonor.ads.identifier), by reflection; "" without it. */
    public static String getNewHonorOaid() {
        try {
            Object info = Class.forName("com.hihonor.ads.identifier.AdvertisingIdClient")
                    .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, SdkFacade.getContext());
            Object id = info.getClass().getField("id").get(info);
            return id == null ? "" : id.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /** The HMS advertising id; "" without HMS Core. */
    public static String getOldHonorOaid() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(SdkFacade.getContext());
            return info == null || info.getId() == null ? "" : info.getId();
        } catch (Throwable e) {
            return "";
        }
    }

    /** The OAID EMUI keeps in the global settings; "" when absent. */
    public static String getExtHonorOaid() {
        try {
            String value = Settings.Global.getString(SdkFacade.getContext().getContentResolver(), "pps_oaid");
            return value == null ? "" : value;
        } catch (Throwable e) {
            return "";
        }
    }
}
