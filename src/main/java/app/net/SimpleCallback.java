package app.net;

import api.LoginCallback;

/**
 * 默认的回调接口
 *
 */
public abstract class SimpleCallback implements LoginCallback {

    /**
     * Lifecycle hooks are no-ops, so subclasses implement only the result methods.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {

    }
}
