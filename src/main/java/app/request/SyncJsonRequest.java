/*
 * Sends a JSON body synchronously through HttpClient and turns the reply into a typed result.
 * requestAndParse builds the body from device base info plus caller fields, adds a signed Cookie
 * header when an account exists, and hands the parsed JSON to the caller's parser. Each failing
 * stage throws DataException with its own negative code.
 */
package app.request;

import android.util.ArrayMap;

import account.AccountManager;

import app.account.CookieCodec;
import app.core.SdkFacade;
import app.profile.Account;
import app.redeem.RedeemManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncJsonRequest {
    /**
     * Read once when the class initializes; requestAndParse takes its url as a parameter and does
     * not read this field.
     */
    public static String hostUrl = RedeemManager.INSTANCE.getRedeemAction();
    /**
     * Replaceable supplier of the base_info object; setting it to null drops base_info from
     * requests.
     */
    public static Function0<JSONObject> baseInfoSupplier = BaseInfoSupplier.INSTANCE;

    public static final class BaseInfoSupplier extends Lambda<JSONObject> implements Function0<JSONObject> {
        public static final BaseInfoSupplier INSTANCE = new BaseInfoSupplier();

        public BaseInfoSupplier() {
            super(0);
        }

        @Override
        public final JSONObject invoke() {
            JSONObject baseInfo = new JSONObject();
            try {
                // A JSONException partway through leaves the fields already put, so base_info can
                // be partial rather than absent.
                DeviceInfo.INSTANCE.fillDeviceJson(baseInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return baseInfo;
        }
    }

    public static final <T> T requestAndParse(String url, Function1<? super JSONObject, ?> requestDataFill, Function1<? super JSONObject, ? extends T> responseParser) throws DataException {
        try {
            JSONObject requestData = new JSONObject();

            Function0<JSONObject> supplier = baseInfoSupplier;
            if (supplier != null) {
                JSONObject info = supplier.invoke();
                if (info != null) {
                    requestData.put("base_info", info);
                }
            }
            // Caller fields are added after base_info, so a caller can overwrite the base_info
            // key.
            requestDataFill.invoke(requestData);
            ArrayMap arrayMap = new ArrayMap();
            Account queryAccount = AccountManager.queryAccount(SdkFacade.getContext());
            if (queryAccount != null) {
                // The signature covers requestData as text at this moment, so the body must not
                // change between here and sending; psf is appended after the signed part.
                arrayMap.put("Cookie", CookieCodec.buildSignedCookie(SdkFacade.getContext(), queryAccount, requestData + "") + ";psf=" + queryAccount.psf);
            }

            boolean success = true;

            HttpClient.HttpResponse response = null;
            try {
                // An IllegalArgumentException from the client is logged and handled like a missing
                // response, giving code -993 with the message "null".
                response = HttpClient.getInstance().request(url, requestData.toString().getBytes(Charsets.UTF_8), 1, arrayMap);
                if (response == null) {
                    // This is not an IllegalArgumentException, so it skips the inner catch and
                    // leaves through the outer catch unchanged.
                    throw new DataException(-996, "exception on requestSync get null");
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                response = null;
            }
            if (response == null || response.code != 200) {
                success = false;
            }
            if (!success) {
                // Example: an HTTP 404 reply throws DataException(-993, "404").
                throw new DataException(-993, String.valueOf(response != null ? Integer.valueOf(response.code) : null));
            }
            byte[] responseBody = response.responseBody;
            String responseStr;
            if (responseBody != null) {
                responseStr = new String(responseBody, Charsets.UTF_8);
            } else {
                responseStr = null;
            }
            // A missing body becomes the text "null", which JSONObject cannot parse, so that case
            // ends as -995.
            String str = String.valueOf(responseStr);
            try {
                // A parser returning null gives -994; any other exception the parser throws passes
                // out through sneakyThrow as is.
                T result = responseParser.invoke(new JSONObject(str));
                if (result == null) {
                    throw new DataException(-994, "return parse result is null");
                }
                return result;
            } catch (JSONException e) {
                throw new DataException(-995, "exception on parse response json");
            }
        } catch (Throwable thrown) {
            // DataException and any other checked exception pass through unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast is unchecked at runtime, so the original Throwable is thrown unchanged; the
        // declared return type only lets callers write throw sneakyThrow(...).
        throw (E) thrown;
    }
}
