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

    public abstract String getVersionName();

    public abstract String getChannel(Context context);

    public abstract String getProcessName(Context context);

    public abstract String getSdkTag();

    public abstract String getSdkAppKey();

    public abstract byte[] getSignature();

    public abstract List getPermissions(Context context);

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
            json.put("version", getVersionName());
            json.put("channel", getChannel(context));
            json.put("process", getProcessName(context));
            json.put("sdk_tag", getSdkTag());
            json.put("sdk_app_key", getSdkAppKey());
            json.put("serial", getSerial(context));
            byte[] signature = getSignature();
            json.put("signature", signature == null ? "" : Base64.encodeToString(signature, Base64.NO_WRAP));
            List permissions = getPermissions(context);
            json.put("permissions", permissions == null ? new JSONArray() : new JSONArray(permissions));
        } catch (Exception e) {
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
