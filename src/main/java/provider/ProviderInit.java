/*
 * Collects the authorities of the app's declared content providers into one semicolon-joined
 * string and caches it in a static field. query calls init first, so callers need no particular
 * call order.
 */
package provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;

/**
 * The app's own content providers: init reads their authorities once; query gives them as
 * "a;b" for the activation body ("" when the app declares none).
 */
public abstract class ProviderInit {
    /**
     * Null until init first completes; volatile so a value stored on one thread is seen by readers
     * on others.
     */
    public static volatile String authorities;

    public static void init(Context context) {
        if (authorities != null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo info : providers) {
                    // Providers without an authority are skipped, so no empty element appears
                    // between separators.
                    if (TextUtils.isEmpty(info.authority)) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append(';');
                    }
                    sb.append(info.authority);
                }
            }
        } catch (Exception ignore) {
        }
        authorities = sb.toString();
    }

    public static String query(Context context) {
        init(context);
        return authorities;
    }
}
