/*
 * Parses the redemption response into a CodeResult holding the code, the message and the raw data
 * value, which RedeemManager.redeemCode then compares with Boolean true to decide success.
 */
package app.redeem;

import app.model.CodeResult;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

public final class RedeemResponseParser extends Lambda implements Function1 {

     public static final RedeemResponseParser INSTANCE = new RedeemResponseParser();

     public RedeemResponseParser() {
         super(1);
     }

     @Override
     public final CodeResult invoke(Object it) {
         CodeResult codeResult;
         if (it instanceof JSONObject) {
             JSONObject json = (JSONObject)it;
             int code = json.optInt("code");
             String message = json.optString("message");
             // data is kept exactly as opt returns it, null when absent, with no type check here.
             Object data = json.opt("data");
             // 最后两个参数为 Kotlin 默认参数的掩码和标记
             codeResult = new CodeResult(code, data, null, message, 4, null);
         } else {
             // Non-JSONObject input yields null rather than a result.
             codeResult = null;
         }
         return codeResult;
     }
}
