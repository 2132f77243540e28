/*
 * Checks a JSON envelope with error_code and error_msg fields. A non-zero code is reported and
 * thrown, and otherwise the envelope's data field comes back as a string.
 */
package app.net;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import api.ResultParser;
import sdk.core.Sdk;

/**
 * 统一返回格式处理接口
 */
public class JsonDataParser implements ResultParser {
    /**
     * 上下文
     */
    public Context context;
    /**
     * 异常错误信息
     */
    public String errorMsg;
    /**
     * 异常错误码
     */
    public int errorCode;
    /**
     * Json
     */
    public JSONObject json;
    /**
     * 是否是同步请求
     */
    public boolean sync;

    public JsonDataParser(Context context) {
        // Keeps the application context, because the parser may outlive the caller's context.
        this.context = context.getApplicationContext();
    }

    public String parseResult(String result) {
        // json is set by parse. If parseResult is called before any parse, it returns the raw
        // text. A missing data field gives an empty string from optString.
        if (json != null) {
            return json.optString("data");
        }
        return result;
    }

    @Override
    public String parse(boolean sync, String result) throws ApiException {
        this.sync = sync;
        if (result == null || result.isEmpty()) {
            throw new ApiException(-4115, "result is null");
        }
        try {
            JSONObject jsonResult = new JSONObject(result);
            json = jsonResult;
            // -4112 stands for a missing error_code and is accepted like 0. For example,
            // {"data":"x"} returns "x", while {"error_code":5,"error_msg":"m"} is reported to the
            // SDK callbacks and thrown as code 5.
            errorCode = jsonResult.optInt("error_code", -4112);
            errorMsg = jsonResult.optString("error_msg");
            // The ApiException thrown here is not a JSONException, so it passes the catch below
            // unchanged.
            if (errorCode != 0 && errorCode != -4112) {
                if (Sdk.getCallbacks() != null) {
                    Sdk.getCallbacks().onApiError(context, errorCode, errorMsg);
                }
                throw new ApiException(errorCode, errorMsg);
            }
        } catch (JSONException e) {
            // Text that is not valid JSON becomes -4115 with an empty message. In that case json
            // and the error fields keep the values from the previous parse.
            throw new ApiException(-4115, "");
        }

        return parseResult(result);
    }
}
