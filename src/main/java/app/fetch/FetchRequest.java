/*
 * Builds the keyword sync POST: getUrl reads the address from ConfigInfo, buildBody collects the
 * request fields, and applyHeaders attaches the JSON body to the OkHttp builder.
 */
package app.fetch;

import android.content.Context;

import org.json.JSONObject;

import app.config.ConfigInfo;
import app.prefs.PrefUtils;
import app.upload.Request;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The keyword sync request: a JSON POST to the sync server (ConfigInfo.getUrl) with the package,
 * its version, the stored token and the CRC32 of the stored keywords.
 */
public class FetchRequest extends Request {
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public final ConfigInfo config;

    public FetchRequest(Context context, ConfigInfo config) {
        super(context);
        this.config = config;
    }

    @Override
    public String getUrl() {
        return config.getUrl();
    }

    /**
     * Reads token and crc32 from the loki_zc_pref preferences, falling back to an empty token and
     * 0 when none is stored yet, e.g. on the first request.
     */
    public JSONObject buildBody() throws Exception {
        Context context = getContext();
        JSONObject body = new JSONObject();
        body.put("pkg", context.getPackageName());
        body.put("vc", app.device.PackageInfoUtils.getVersionCodeOf(context, context.getPackageName()));
        body.put("token", PrefUtils.getString(context, "loki_zc_pref", "n_token", ""));
        body.put("crc32", PrefUtils.getInt(context, "loki_zc_pref", "n_key_word_crc32", 0));
        return body;
    }

    /**
     * Also sets the method to POST; a JSON failure from buildBody is rethrown unchecked as
     * IllegalStateException.
     */
    @Override
    public void applyHeaders(Context context, okhttp3.Request.Builder builder) {
        try {
            builder.post(RequestBody.create(buildBody().toString(), JSON));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
