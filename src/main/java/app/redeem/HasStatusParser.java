/*
 * Turns the has-status JSON response into a CheckResult, taking code and message from the top
 * level and the has flag from the nested data object, for RedeemManager.queryHasStatus to inspect.
 */
package app.redeem;

import app.model.CheckResult;
import app.model.DataRecord;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class HasStatusParser extends Lambda implements Function1 {
    public static final HasStatusParser INSTANCE = new HasStatusParser();

    public HasStatusParser() {
        super(1);
    }

    @Override
    public final CheckResult invoke(Object it) {
        // Stays null when the input is not a JSONObject or when data is absent or not an object.
        CheckResult checkResult = null;
        if (it instanceof JSONObject) {
            JSONObject json = (JSONObject)it;
            // optInt gives 0 for an absent code or has, and optString gives an empty string for an
            // absent message.
            int code = json.optInt("code");
            String message = json.optString("message");
            Object data = json.opt("data");
            if (data instanceof JSONObject) {
                int has = ((JSONObject) data).optInt("has");
                // 最后两个参数为 Kotlin 默认参数的掩码和标记
                DataRecord record = new DataRecord(0, has, null, 0L, 13, null);
                checkResult = new CheckResult(code, record, null, message, 4, null);
            }
        }
        return checkResult;
    }
}
