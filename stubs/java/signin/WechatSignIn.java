// Stand-in for the WeChat sign-in SDK (an outside app and service, not part of this build): it
// hands back an authorisation code at once, as the WeChat app does after the user agrees.
package signin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class WechatSignIn {
    private WechatSignIn() {
    }

    /** Answers on the main thread with a fresh one-time code. */
    public static void authorize(Activity activity, SignInCallback callback) {
        final String code = "wx-" + UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(() -> callback.onToken(code));
    }
}
