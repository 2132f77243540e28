// Stand-in for the callback of the outside sign-in SDKs (WeChat, Facebook, Google, access-token
// sign-in): they are separate apps/services, not part of this build.
package signin;

public interface SignInCallback {
    void onToken(String token);

    void onError(int code, String message);
}
