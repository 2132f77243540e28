/*
 * Builds query strings of device and app parameters chosen by ParamKey values, and can also
 * produce an encrypted, URL-encoded form of the full set. buildParams appends "&name=value" for
 * each requested key, in the order given. It reads package and screen data that the singleton
 * caches on its first use. buildQuery requests every key except network_int and strips the leading
 * ampersand. encodeParams then DES-encrypts that string, Base64-encodes it and URL-encodes the
 * result. Several keys always carry empty values.
 */
package app.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.core.SdkFacade;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RequestParamBuilder implements Runnable {

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    public static RequestParamBuilder instance;
    public String packageName = "";
    public int screenWidth = 0;
    public int screenHeight = 0;
    public int screenDpi = 0;
    /**
     * Gives a 14-digit local timestamp with no separators, running from year down to second.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    public String versionName = "";

    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static RequestParamBuilder getInstance() {
        if (instance == null) {
            synchronized (RequestParamBuilder.class) {
                instance = new RequestParamBuilder();
            }
        }
        return instance;
    }

    public final String getLocale() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "";
        }
        // Language and country joined by an underscore and lowercased; for example, language en
        // with country US gives "en_us", and a locale with no country gives "en_".
        String tag = locale.getLanguage() + "_" + locale.getCountry();
        try {
            return tag.toLowerCase(Locale.ENGLISH);
        } catch (NoSuchFieldError e) {
            return "";
        }
    }

    public final String buildParams(Context context, boolean encodeChannel, String clientId, String channelId, String productId, ParamKey... keys) {
        // Returns "" when no keys are given or the context is null.
        if (keys == null || keys.length == 0) {
            return "";
        }
        if (context == null) {
            return "";
        }
        Context appContext = context.getApplicationContext();
        StringBuilder sb = new StringBuilder(256);
        // An empty packageName marks the cache as unfilled, so the first call reads the package
        // name and screen metrics once.
        if (TextUtils.isEmpty(this.packageName)) {
            initScreenInfo(context);
        }
        for (ParamKey key : keys) {
            switch (key) {
                case client_id:
                    sb.append("&clientId=");
                    sb.append(clientId);
                    break;
                case android_id:
                    sb.append("&androidId=");
                    sb.append(CachedIdentity.getDeviceId());
                    break;
                case product_id:
                    sb.append("&pid=");
                    sb.append(productId);
                    break;
                case channel_id:
                    sb.append("&channelId=");
                    // Only the channel id can be URL-encoded, and only when encodeChannel is true;
                    // buildQuery passes false.
                    sb.append(encodeChannel ? urlEncode(channelId) : channelId);
                    break;
                case version_code:
                    sb.append("&versionCode=");
                    sb.append(String.valueOf(SdkFacade.getBuildNumber()));
                    break;
                case version_name:
                    sb.append("&versionName=");
                    sb.append(getVersionName(appContext));
                    break;
                case mode:
                    sb.append("&model=");
                    // These keys always emit the parameter name with an empty value.
                    sb.append("");
                    break;
                case manufacturer:
                    sb.append("&manufacturer=");
                    sb.append("");
                    break;
                case sdk:
                    sb.append("&sdk=");
                    sb.append("");
                    break;
                case os:
                    sb.append("&os=");
                    sb.append("");
                    break;
                case network:
                    sb.append("&net=");
                    sb.append("");
                    break;
                case country_code:
                    sb.append("&ccode=");
                    sb.append(OperatorInfo.getSimCountry(appContext));
                    break;
                case locale:
                    sb.append("&locale=");
                    sb.append(getLocale());
                    break;
                case sigHash:
                    sb.append("&sigHash=");
                    sb.append("");
                    break;
                case pkg:
                    sb.append("&packageName=");
                    sb.append(this.packageName);
                    break;
                case width:
                    sb.append("&screenWidth=");
                    sb.append(this.screenWidth);
                    break;
                case height:
                    sb.append("&screenHeight=");
                    sb.append(this.screenHeight);
                    break;
                case densityDpi:
                    sb.append("&screenDpi=");
                    sb.append(this.screenDpi);
                    break;
                case installSource:
                    sb.append("&installSource=");
                    sb.append("");
                    break;
                case localTime:
                    sb.append("&localTime=");
                    sb.append(this.dateFormat.format(new Date()));
                    break;
                case timezoneOffset:
                    sb.append("&localZone=");
                    // Timezone offset from TimeUtils in minutes, truncated to int.
                    sb.append((int) TimeUtils.getTimezoneOffset(TimeUnit.MINUTES));
                    break;
                // network_int has no case and adds nothing.
                default:
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * With stripAmpersand true, one leading "&" is removed; with it false, one is ensured. For
     * example, "&a=1" with true gives "a=1", and "a=1" with false gives "&a=1". Null or empty
     * input is returned unchanged.
     */
    public final String toggleLeadingAmpersand(String input, boolean stripAmpersand) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        if (stripAmpersand && input.startsWith("&")) {
            return input.substring(1);
        }
        if (!stripAmpersand && !input.startsWith("&")) {
            return "&" + input;
        }
        return input;
    }

    public final void initScreenInfo(Context context) {
        context.getPackageManager();
        this.packageName = context.getPackageName();
        // Width, height and density come from the default display's metrics, in pixels.
        WindowManager wm = (WindowManager) context.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        this.screenDpi = metrics.densityDpi;
    }

    /**
     * Cached once non-empty; a null versionName is stored as "", and a failure leaves it empty so
     * the next call retries.
     */
    public final String getVersionName(Context context) {
        if (TextUtils.isEmpty(versionName)) {
            try {
                String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                versionName = name == null ? "" : name;
            } catch (Exception e) {
            }
        }
        return versionName;
    }

    @Override
    public void run() {}

    public String encodeParams(Context context, String clientId, String channelId, String productId) {
        String query = buildQuery(context, clientId, channelId, productId);
        // The DES key comes from FileDigest.emptyDigest(). URL-encoding follows because Base64
        // output can contain "+", "/" and "=". An encoding failure returns "".
        String encrypted = CryptoUtils.base64Encode(CryptoUtils.encryptDes(query, FileDigest.emptyDigest()));
        try {
            return URLEncoder.encode(encrypted, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public String buildQuery(Context context, String clientId, String channelId, String productId) {
        String params = buildParams(
                context, false, clientId, channelId, productId,
                ParamKey.client_id, ParamKey.android_id, ParamKey.product_id,
                ParamKey.channel_id, ParamKey.version_code, ParamKey.version_name,
                ParamKey.mode, ParamKey.manufacturer, ParamKey.sdk,
                ParamKey.os, ParamKey.network, ParamKey.country_code,
                ParamKey.locale, ParamKey.sigHash, ParamKey.pkg,
                ParamKey.width, ParamKey.height, ParamKey.densityDpi,
                ParamKey.installSource, ParamKey.localTime, ParamKey.timezoneOffset
        );
        return toggleLeadingAmpersand(params, true);
    }

    /**
     * The constants pick parameters by name in buildParams' switch, so their order does not affect
     * the output; only the order of the varargs does.
     */
    public enum ParamKey {
        client_id,
        android_id,
        product_id,
        channel_id,
        version_code,
        version_name,
        mode,
        manufacturer,
        sdk,
        os,
        network,
        country_code,
        locale,
        sigHash,
        pkg,
        width,
        height,
        densityDpi,
        installSource,
        network_int,
        localTime,
        timezoneOffset;
    }
}
