/*
 * Runs the same envelope check as JsonDataParser but leaves building the result to subclasses
 * through parseResult. Before parseResult is called, parse stores the sync flag, the parsed
 * JSONObject and the error fields. A subclass can therefore read json instead of parsing the text
 * again.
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
public abstract class JsonResponseParser implements ResultParser {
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

    public JsonResponseParser(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Object parse(boolean sync, String result) throws ApiException {
        this.sync = sync;
        if (result == null || result.isEmpty()) {
            throw new ApiException(-4115, "result is null");
        }
        try {
            JSONObject jsonResult = new JSONObject(result);
            json = jsonResult;
            // A missing error_code defaults to -4112, which counts as success like 0. Any other
            // non-zero code goes to Sdk.getCallbacks().onApiError when callbacks are registered,
            // and is then thrown with error_msg.
            errorCode = jsonResult.optInt("error_code", -4112);
            errorMsg = jsonResult.optString("error_msg");
            if (errorCode != 0 && errorCode != -4112) {
                if (Sdk.getCallbacks() != null) {
                    Sdk.getCallbacks().onApiError(context, errorCode, errorMsg);
                }
                throw new ApiException(errorCode, errorMsg);
            }
        } catch (JSONException e) {
            // Only malformed JSON lands here and becomes -4115. The ApiException from the code
            // check is not caught and reaches the caller unchanged.
            throw new ApiException(-4115, "");
        }

        // Gets the raw text, not the JSONObject. Any ApiException that the subclass throws goes
        // straight to the caller.
        return parseResult(result);
    }

    /**
     * 解析返回JSON
     *
     * @param result 原始字符串
     * @return 返回值
     * @throws ApiException 业务异常
     */
    public abstract Object parseResult(String result) throws ApiException;

}
