// Stand-in for the token sign-in SDKs (Facebook, Google, one-tap access-token sign-in; outside
// apps and services, not part of this build): it hands back an access token for the login type.
package signin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class TokenSignIn {
    private TokenSignIn() {
    }

    /** Answers on the main thread with a token named after the login type. */
    public static void requestToken(Activity activity, int loginType, SignInCallback callback) {
        final String token = "tk" + loginType + "-" + UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(() -> callback.onToken(token));
    }
}
