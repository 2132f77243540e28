/*
 * Reports login start, failure and success events to an analytics tracker created on first use.
 * Each report builds a Bundle of string fields and hands it to reportEvent, which applies a
 * sampling percentage from remote config before tracking one fixed event id.
 */
package app.account;

import android.os.Bundle;

import app.analytics.SdkFactory;
import app.analytics.event.EventTracker;
import app.core.SdkFacade;
import app.device.SamplingGate;
import app.profile.Account;
import kotlin.jvm.internal.Intrinsics;

import java.util.regex.Pattern;

public final class LoginStats {
    /**
     * Created once through the synchronized getter; a null result from the factory is retried on
     * the next call.
     */
    public static EventTracker accountSdk;
    public static final LoginStats instance = new LoginStats();

    public final synchronized EventTracker getAccountSdk() {
        if (accountSdk == null) {
            accountSdk = SdkFactory.create("ACCOUNT");
            return accountSdk;
        } else {
            return accountSdk;
        }
    }

    /**
     * Unknown login type codes report as anonymous, the same as code 11.
     */
    public final String getTypeName(int loginType) {
        switch (loginType) {
            case 11:
                return "anonymous";
            case 8:
                return "phone";
            case 3:
                return "facebook";
            case 9:
                return "wechat";
            case 14:
                return "google";
            default:
                return "anonymous";
        }
    }

    /**
     * Only a non-empty run of ASCII digits matches, so "-5" and "" fail.
     */
    public final boolean isNumeric(String str) {
        return Pattern.compile("\\d+").matcher(str).matches();
    }

    public final void reportEvent(Bundle bundle) {
        EventTracker tracker;
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        // The percentage defaults to 1, and a non-numeric config value also falls back to 1 before
        // reaching SamplingGate.
        String samplingRate = SdkFacade.getConfig("oHWKO8h", ("1"));
        Intrinsics.checkNotNullExpressionValue(samplingRate, "samplingRate");
        int i;
        if (isNumeric(samplingRate)) {
            Intrinsics.checkNotNullExpressionValue(samplingRate, "samplingRate");
            i = Integer.parseInt(samplingRate);
        } else {
            i = 1;
        }
        boolean inSample = SamplingGate.isInPercentage(SdkFacade.getContext(), i);
        // Events are dropped without notice when outside the sample or when no tracker could be
        // created.
        if (inSample && (tracker = getAccountSdk()) != null) {
            tracker.trackEvent(84058229, bundle);
        }
    }

    public final void reportLoginStart(int lt) {
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "login");
        bundle.putString("type_s", instance.getTypeName(lt));
        bundle.putString("action_s", "start");
        reportEvent(bundle);
    }

    /**
     * msg must be non-null; the error code is sent as its decimal string.
     */
    public final void reportLoginFail(int lt, int errCode, String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "login");
        bundle.putString("type_s", instance.getTypeName(lt));
        bundle.putString("action_s", "end");
        bundle.putString("result_s", "fail");
        bundle.putString("error_code_s", String.valueOf(errCode));
        bundle.putString("error_msg_s", msg);
        reportEvent(bundle);
    }

    public final void reportLoginSuccess(int lt, Account account) {
        Intrinsics.checkNotNullParameter(account, "account");
        Bundle bundle = new Bundle();
        bundle.putString("name_s", "login");
        bundle.putString("type_s", instance.getTypeName(lt));
        bundle.putString("action_s", "end");
        bundle.putString("result_s", "success");
        // account must be non-null, and its supaNo is attached to the success event.
        bundle.putString("supano_s", account.supaNo);
        reportEvent(bundle);
    }
}
