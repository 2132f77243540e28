package app.upload;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.net2.FlagSet;

/**
 * A binary upload that describes the device: subclasses answer these hooks, which
 * codec.RequestInfoLoader and buildBody read.
 */
public abstract class DeviceRequest extends BodyRequest {

    /**
     * The collection server's upload URL (the request's URL setting). Unset, uploads fail and their
     * events stay cached.
     */
    public static volatile String serverUrl;

    public DeviceRequest(Context context) {
        super(context, "alex");
        setUrl(serverUrl);
    }

    public abstract String afterResponse();

    /** The app version name. */
    public abstract String buildUrlSuffix();

    /** The channel. */
    public abstract String getCarrier(Context context);

    /** The process name. */
    public abstract String getPackageLabel(Context context);

    /** The SDK tag. */
    public abstract String getOsVersion();

    /** The SDK app key. */
    public abstract String getTimeZone();

    public abstract byte[] getSignature();

    /** The permission list. */
    public abstract List getSensors(Context context);

    public abstract String getSerial(Context context);

    public abstract FlagSet defaultPolicy();

    /**
     * The request's own facts as UTF-8 JSON; the upload carries it AES-encrypted.
     */
    @Override
    public byte[] buildBody() {
        JSONObject json = new JSONObject();
        Context context = getContext();
        try {
            json.put("name", getName());
            json.put("version", buildUrlSuffix());
            json.put("channel", getCarrier(context));
            json.put("process", getPackageLabel(context));
            json.put("sdk_tag", getOsVersion());
            json.put("sdk_app_key", getTimeZone());
            json.put("serial", getSerial(context));
            byte[] signature = getSignature();
            json.put("signature", signature == null ? "" : Base64.encodeToString(signature, Base64.NO_WRAP));
            List sensors = getSensors(context);
            json.put("permissions", sensors == null ? new JSONArray() : new JSONArray(sensors));
        } catch (Exception e) {
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
