/*
 * Declares the four callbacks the account engine reports through; T is the value onSuccess
 * receives.
 */
package api;

/**
 * Result callback of the account engine: onStart on the caller's thread, then onSuccess or onError,
 * then onFinish on the main thread.
 */
public interface LoginCallback<T> {
    void onStart();

    void onFinish();

    void onSuccess(T result);

    void onError(int code, String message);
}
