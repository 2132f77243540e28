/*
 * Fills the redemption request body with the code, a signature of 1 and the SDK app id;
 * RedeemManager.redeemCode creates one per call with the code it has already checked against
 * CODE_PATTERN.
 */
package app.redeem;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.Sdk;

public final class RedeemParamsInit extends Lambda implements Function1 {

    private final String code;

    public RedeemParamsInit(String code) {
        super(1);
        this.code = code;
    }

    @Override
    public Object invoke(Object p1) {
        // The cast expects a JSONObject; any other argument throws ClassCastException.
        fillParams((JSONObject)p1);
        return Unit.INSTANCE;
    }

    public final void fillParams(JSONObject jsonObject) {
        try {
            jsonObject.put("redemptionCode", code);
            jsonObject.put("signature", 1);
            jsonObject.put("appId", Sdk.getSettings().getAppId());
        } catch (JSONException e) {
            // A failed put is printed and not rethrown, leaving the later fields unset.
            e.printStackTrace();
        }
    }
}
