package login;

import android.os.Bundle;

/**
 * Single-method interface, so it can be supplied as a lambda.
 */
public interface ResultListener {

    /**
     * 结果回调
     *
     * @param resultCode 请求结果码
     * @param bundle     附加结果
     */
    void onResult(int resultCode, Bundle bundle);
}
