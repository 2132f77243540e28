package app.metrics2;

import android.os.Bundle;

import app.core.SdkFacade;
import app.sdk.FeatureFlags;
import app.sdk.FlagReader;
import app.analytics.SdkFactory;
import app.analytics.event.EventTracker;
import app.util.FeatureGate;

public abstract class StatsReporter {

	public static volatile EventTracker reporter;

	public static EventTracker getReporter() {
		if (reporter == null) {
			synchronized (StatsReporter.class) {
				if (reporter == null) {
					reporter = SdkFactory.create("AlexSDK");
				}
			}
		}
		return reporter;
	}


	/**
	 * Reports the error code when debug logging is enabled.
	 */
	public static void reportErrorCode(int errorCode) {
		if(FlagReader.getLongFlag(FeatureFlags.ENABLE_DEBUG_LOGGER) != 1l ||
			!FeatureGate.checkErrorCodeGate(SdkFacade.getContext()))
			return;
		Bundle params = new Bundle();
		params.putInt("error_code_l", errorCode);

		getReporter().getSessionManager().getCurrentSession().record(67253109, params);
	}
	/**
	 * Reports the error code together with extra params when debug logging is enabled.
	 */
	public static void reportErrorWithBundle(int errorCode, Bundle param) {
		if(FlagReader.getLongFlag(FeatureFlags.ENABLE_DEBUG_LOGGER) != 1l ||
			!FeatureGate.checkErrorCodeGate(SdkFacade.getContext()))
			return;
		Bundle params = param;
		if(params == null) {
			params = new Bundle();
		}
		params.putInt("error_code_l", errorCode);

		getReporter().getSessionManager().getCurrentSession().record(67253109, params);
	}

	/**
	 * report http net log
	 * @param traceId       traceId
	 * @param urlStr        requestUrl
	 * @param netWorkType   netWorkType
	 * @param times         number of request attempts
	 * @param dnsTime       dns time
	 * @param connectTime   connect time
	 * @param readTime     readTime
	 * @param totalTime      totalTime
	 * @param isSuccess     requestSuccess 1 :success ; 0 :fail;
	 * @param failCause     cause of Failure
	 * @param reqHeaderDelay  request header delay time
	 * @param reqBodyDelay      request body delay time
	 * @param reqBodySize         request body dataSize
	 * @param resHeaderDelay       response header delay time
	 * @param resBodyDelay        response body delay time
	 * @param resBodySize         response body dataSize
	 * @param httpCode            serverCode
	 * @param headParams          requestParams
	 */
	public static void reportHttpRequest(String traceId, String urlStr,
			int netWorkType, int times, long dnsTime, long connectTime, long readTime,
			long totalTime, String isSuccess, String failCause,
			long reqHeaderDelay, long reqBodyDelay, long reqBodySize,
			long resHeaderDelay, long resBodyDelay, long resBodySize,
			String httpCode, String headParams, String finalUrl) {
		if(!FeatureGate.checkHttpRequestGate(SdkFacade.getContext()))
			return;
		Bundle params = new Bundle();
		params.putString("", traceId);
		params.putString("url_s", urlStr);
		params.putInt("network_type_l", netWorkType);
		params.putInt("req_count_l", times);
		params.putLong("dns_time_l", dnsTime);
		params.putLong("connecting_time_l", connectTime);
		params.putLong("connected_time_l", readTime);
		params.putLong("total_time_l", totalTime);
		params.putString("result_code_s", isSuccess);
		params.putString("fail_msg_s", failCause);
		params.putLong("req_header_time_l", reqHeaderDelay);
		params.putLong("req_body_time_l", reqBodyDelay);
		params.putLong("req_body_size_l", reqBodySize);
		params.putLong("res_header_time_l", resHeaderDelay);
		params.putLong("res_body_time_l", resBodyDelay);
		params.putLong("res_body_size_l", resBodySize);
		params.putString("http_code_s", httpCode);
		params.putString("header_param_s", headParams);
		params.putString("final_url_s", finalUrl);

		getReporter().getSessionManager().getCurrentSession().record(84017781, params);
	}
	/**
	 * Reports the result of an event attribute check.
	 * @param eventId eventId
	 * @param fieldKey attr key of event
	 * @param invalidType error type
	 * @param errorValue invalid field value
	 * @param checkType check type
	 */
	public static void reportCheckEvent(String eventId, String fieldKey, String invalidType, String errorValue, String checkType) {
		if(!FeatureGate.checkCheckEventGate(SdkFacade.getContext()))
			return;
		Bundle params = new Bundle();
		params.putString("event_id_s", eventId);
		params.putString("attr_key_s", fieldKey);
		params.putString("error_type_s", invalidType);
		params.putString("error_info_s", errorValue);
		params.putString("check_type_s", checkType);

		getReporter().getSessionManager().getCurrentSession().record(67276405, params);
	}
}
