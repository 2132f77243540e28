/*
 * Fills the JSON request body for the has-status query with an empty equityName, a signature of 1
 * and the SDK app id; RedeemManager.queryHasStatus passes the shared INSTANCE to
 * SyncJsonRequest.requestAndParse as its parameter initializer.
 */
package app.redeem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.Sdk;

public final class HasStatusParamsInit extends Lambda implements Function1 {
    public static final HasStatusParamsInit INSTANCE = new HasStatusParamsInit();

    public HasStatusParamsInit() {
        super(1);
    }

    @Override
    public Object invoke(Object p1) {
        // The cast expects a JSONObject; any other argument throws ClassCastException.
        fillParams((JSONObject)p1);
        return Unit.INSTANCE;
    }

    public final void fillParams(JSONObject jsonObject) {
        try {
            jsonObject.put("equityName", "");
            jsonObject.put("signature", 1);
            jsonObject.put("appId", Sdk.getSettings().getAppId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
