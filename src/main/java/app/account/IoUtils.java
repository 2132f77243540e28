package app.account;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import java.security.SecureRandom;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MultipartBody;
import sdk.core.Sdk;

/**
 * Small helpers of the account requests.
 */
public abstract class IoUtils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The login types LoginFactory serves. */
    private static final int[] ALLOWED_TYPES = {3, 7, 8, 9, 11, 12, 14, 15};

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignore) {
            }
        }
    }

    public static boolean isApiAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static FormBody.Builder addCommonFormParams(Context context, FormBody.Builder builder) {
        builder.add("app_id", String.valueOf(Sdk.getSettings().getAppId()));
        builder.add("pkg", context.getPackageName());
        builder.add("version", String.valueOf(Sdk.getVersion()));
        builder.add("locale", Locale.getDefault().toString());
        return builder;
    }

    public static MultipartBody.Builder addCommonPartParams(Context context, MultipartBody.Builder builder) {
        builder.addFormDataPart("app_id", String.valueOf(Sdk.getSettings().getAppId()));
        builder.addFormDataPart("pkg", context.getPackageName());
        builder.addFormDataPart("version", String.valueOf(Sdk.getVersion()));
        builder.addFormDataPart("locale", Locale.getDefault().toString());
        return builder;
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public static boolean isAllowed(int type) {
        for (int allowed : ALLOWED_TYPES) {
            if (allowed == type) {
                return true;
            }
        }
        return false;
    }
}
