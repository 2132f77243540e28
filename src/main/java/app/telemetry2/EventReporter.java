/*
 * Sends an action, with an optional result code and optional extra text, as an event through
 * SdkFacade. It does so only when SamplingGate.isInPercentage with 1 returns true, and report is
 * the no-text shortcut.
 */
package app.telemetry2;

import android.os.Bundle;
import android.text.TextUtils;

import app.core.SdkFacade;
import app.device.SamplingGate;
import logging.EventLogger;

public abstract class EventReporter {
    public static void report(String action, String resultCode) {
        reportWithText(action, resultCode, null);
    }

    public static void reportWithText(String action, String resultCode, String extraText) {
        if (!SamplingGate.isInPercentage(SdkFacade.getContext(), 1)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("action_s", action);
        // Null or empty values are left out of the bundle rather than sent as empty strings.
        if (!TextUtils.isEmpty(resultCode)) {
            bundle.putString("result_code_s", resultCode);
        }
        if (!TextUtils.isEmpty(extraText)) {
            bundle.putString("text_s", extraText);
        }

        try {
            SdkFacade.dispatchEvent("PH", EventLogger.EVENT_ID, bundle);
        } catch (Exception ignore) {
        }
    }
}
