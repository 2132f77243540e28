/*
 * Runs two redeem requests: a has-status check for the current account and the redemption of a
 * user-entered code. Each public method builds its URL from the equity host in GlobalConfig, sends
 * a blocking request through SyncJsonRequest with a params initializer and a parser from this
 * package, and reports the outcome to the LoginCallback. Every callback is posted to mainHandler,
 * so it runs on the main looper while the calling thread blocks until the response is parsed. The
 * shared mainHandler is created by whichever method runs first.
 */
package app.redeem;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import account.AccountManager;

import app.account.GlobalConfig;

import api.LoginCallback;

import app.model.CheckResult;
import app.model.CodeResult;
import app.profile.Account;

import app.regex.RegexValidator;

import app.request.DataException;
import app.request.SyncJsonRequest;

import kotlin.jvm.internal.Intrinsics;

public final class RedeemManager {
    public static final RedeemManager INSTANCE = new RedeemManager();
    /**
     * Mutable static returned by getRedeemAction.
     */
    public static String redeemAction = "account.redeem";

    public final String buildHasUrl(Context ctx) {
        // %s is filled with the account uid in queryHasStatus, e.g. uid 42 gives the host followed
        // by stream/v3/has/42.
        return GlobalConfig.getInstance(ctx).getEquityHost() + "stream/v3/has/%s";
    }
    public final String buildEquityUrl(Context ctx) {
        return GlobalConfig.getInstance(ctx).getEquityHost() + "stream/apply/equity";
    }

    /**
     * Accepts 6 to 18 ASCII letters or digits and nothing else: "AB12cd" passes, while "AB-12" and
     * a 19-character code fail.
     */
    public static String CODE_PATTERN = "^[a-zA-Z0-9]{6,18}$";
    /**
     * Compared both with the response code and, in queryHasStatus, with the has flag.
     */
    public static int SUCCESS_CODE = 1;
    public static int ERROR_CODE_EMPTY = 10000;
    public static int ERROR_CODE_MISMATCH = 10006;
    public static int ERROR_CODE_REDEEM_LIMIT = 601;
    public static int UNKNOWN_ERROR_CODE = -1;
    public static int ERROR_CODE_REDEEM_FAILED = 25001;
    public static Handler mainHandler;

    /** 查询权益状态（has 接口） */
    public void queryHasStatus(Context context, LoginCallback callback) {
        // Created on first use so callbacks reach the main looper whichever thread calls in.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        Account account = AccountManager.queryAccount(context);
        // With no account found no request is sent and the callback gets -1.
        if (account == null) {
            mainHandler.post(new Runnable() { public void run() { notifyUnknownError(callback); } });
            return;
        }
        String url = String.format(buildHasUrl(context), account.uid);

        final CheckResult result;
        try {
            // Blocks until the response is parsed; a DataException from the request ends with the
            // unknown-error callback.
            result = (CheckResult) SyncJsonRequest.requestAndParse(
                    url,
                    HasStatusParamsInit.INSTANCE,
                    HasStatusParser.INSTANCE
            );
        } catch (DataException ex) {
            ex.printStackTrace();
            mainHandler.post(new Runnable() { public void run() { notifyUnknownError(callback); } });
            return;
        }

        // Success needs both the response code and data.has equal to 1; any other mix, e.g. code 1
        // with has 0, is reported as onError(1, message) through notifyStatusResult.
        if (result.getCode() == SUCCESS_CODE && result.getData().getHas() == SUCCESS_CODE) {
            mainHandler.post(new Runnable() { public void run() { notifyEmptyResult(callback); } });
        } else {
            mainHandler.post(new Runnable() { public void run() { notifyStatusResult(callback, result); } });
        }
    }

    /** 兑换码兑换 */
    public void redeemCode(Context context, String code, LoginCallback callback) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        // A null or empty code is rejected locally with 10000 before pattern checking or any
        // request.
        if (TextUtils.isEmpty(code)) {
            mainHandler.post(new Runnable() { public void run() { notifyEmptyCodeError(callback); } });
            return;
        }

        // A code that fails CODE_PATTERN gets 10006 and no request is sent.
        if (!new RegexValidator(CODE_PATTERN).matches(code)) {
            mainHandler.post(new Runnable() { public void run() { notifyCodeMismatch(callback); } });
            return;
        }

        try {
            // 让下面能捕获受检的 DataException
            if (false) {
                throw (DataException) null;
            }
            CodeResult result = (CodeResult) SyncJsonRequest.requestAndParse(
                    buildEquityUrl(context),
                    new RedeemParamsInit(code),
                    RedeemResponseParser.INSTANCE
            );

            // areEqual with true needs data to be Boolean true; a server value of the string
            // "true" or the number 1 counts as failure and goes to notifyRedeemResult.
            if (result.getCode() == SUCCESS_CODE && Intrinsics.areEqual(result.getData(), true)) {
                // 成功：通知空结果
                mainHandler.post(new Runnable() { public void run() { notifyEmptySuccess(callback); } });
            } else {
                // 失败：回传服务端的错误码和信息
                mainHandler.post(new Runnable() { public void run() { notifyRedeemResult(callback, result); } });
            }
        } catch (DataException ex) {
            ex.printStackTrace();
            mainHandler.post(new Runnable() { public void run() { notifyUnknownError(callback); } });
        }
    }

    public String getRedeemAction() {
        return redeemAction;
    }
    private void notifyEmptyResult(LoginCallback callback) {
        callback.onSuccess("");
    }
    private void notifyStatusResult(LoginCallback callback, CheckResult value) {
        callback.onError(value.getCode(), value.getMessage());
    }
    private void notifyEmptyCodeError(LoginCallback callback) {
        callback.onError(ERROR_CODE_EMPTY, "code is empty");
    }
    private void notifyCodeMismatch(LoginCallback callback) {
        callback.onError(ERROR_CODE_MISMATCH, "Exchange code mismatch");
    }
    private void notifyRedeemResult(LoginCallback callback, CodeResult value) {
        callback.onError(value.getCode(), value.getMessage());
    }
    private void notifyEmptySuccess(LoginCallback callback) {
        callback.onSuccess("");
    }
    /**
     * Shared by both flows for missing accounts and request failures.
     */
    private void notifyUnknownError(LoginCallback callback) {
        callback.onError(UNKNOWN_ERROR_CODE, "UNKNOWN_ERROR");
    }
}
