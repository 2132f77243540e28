/*
 * Runs one keyword fetch as a Callable on WorkScheduler's executor and returns whether the attempt
 * counts as a success. It logs eStart, fetches synchronously with the scheduler's current config,
 * and persists and broadcasts the keywords only when their checksum differs from the stored one.
 * It always ends with an eEnd event, and its return value decides whether the scheduler uses the
 * retry list for the next run.
 */
package app.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.Callable;

import androidx.work.Data;

import app.config.ConfigInfo;
import app.config.KeywordConfig;
import app.core.SdkFacade;
import app.fetch.FetchRequest;
import app.fetch.FetchResponse;
import app.fetch.TokenStore;
import app.net2.FetchResult;
import app.net2.HttpFetcher;
import app.network.NetworkUtils;
import app.prefs.PrefUtils;
import app.tracking.Analytics;

public class StartTask implements Callable<Boolean> {

    /**
     * Scheduling metadata for this run; when null, eStart is logged without a schedule time or
     * source.
     */
    public Data request;

    public StartTask(Data request) {
        this.request = request;
    }

    @Override
    public Boolean call() {
        return doWork();
    }

    public Boolean doWork() {
        // Preparation
        Context context = SdkFacade.getContext();

        // Returning false without fetching makes WorkScheduler's continuation schedule the next
        // run from the retry list.
        if (!NetworkUtils.isNetworkConnected(context)) {
            return false;
        }

        Bundle startBundle = new Bundle();
        startBundle.putString("name_s", "eStart");
        if (request != null) {
            startBundle.putLong("schedule_time_l",
                    request.getLong(
                            "schedule_time_l",
                            0
                    ));
            startBundle.putString("from_source_s",
                    request.getString("from_source_s"));
        }
        Analytics.Tracker.log(startBundle);

        ConfigInfo config = WorkScheduler.getInstance().getConfig();
        FetchRequest params = new FetchRequest(context, config);
        TokenStore tokens = new TokenStore(context);
        FetchResult result = new HttpFetcher(context, params, tokens).executeSync();

        boolean succeeded = false;

        // Statistics
        final Bundle evt = new Bundle();
        // Only kind 0 counts as success; any other kind leaves succeeded false but is still
        // reported as result_code_s below.
        if (result.kind == 0) {
            FetchResponse response = (FetchResponse) result.body;
            if (response != null && response.keywords != null && !response.keywords.isEmpty()) {
                evt.putString("text_s", response.text);

                int oldCrc32 = PrefUtils.getInt(context,
                        "loki_zc_pref",
                        "n_key_word_crc32",
                        0
                );

                // An equal checksum skips saving and broadcasting, so the stored keywords change
                // only when keywordCrc32 differs.
                if (response.keywordCrc32 == oldCrc32) {
                    evt.putString("crc32_change_s", "false");
                } else {
                    evt.putString("crc32_change_s", "true");

                    Analytics.reportKeywords(response.keywords);

                    // Save the results
                    saveResult(context, response);

                    // Broadcast
                    Intent intent = new Intent(KeywordConfig.ACTION);
                    // setPackage limits delivery to receivers inside this app.
                    intent.setPackage(context.getPackageName());
                    context.sendBroadcast(intent);
                }
            } else if (response != null) {
                evt.putString("text_s", response.text);
            }

            // Set for any kind 0 result, even a null body or an empty keyword map.
            succeeded = true;

        }

        evt.putString("name_s", "eEnd");
        evt.putString("result_code_s", "" + result.kind);
        Analytics.Tracker.log(evt);

        return succeeded; // Success is not retry
    }

    /**
     * Writes the token and checksum to loki_zc_pref, then replaces the whole loki_kws_pref store;
     * needs a non-null keyword map, which the caller has already checked.
     */
    public final void saveResult(Context context, FetchResponse response) {
        Bundle bundle = new Bundle();
        String token = response.token;
        // A null token leaves any previously stored n_token in place.
        if (token != null) {
            bundle.putString("n_token", token);
        }
        bundle.putInt("n_key_word_crc32", response.keywordCrc32);
        PrefUtils.putAll(context, "loki_zc_pref", bundle);

        // Clear the stored keywords before writing the new ones
        PrefUtils.clear(context, "loki_kws_pref");

        // Because the store was cleared first, keys missing from the new response do not survive
        // from the previous set.
        Bundle keywords = new Bundle();
        for (Map.Entry<String, String> entry : response.keywords.entrySet()) {
            keywords.putString(entry.getKey(), entry.getValue());
        }
        PrefUtils.putAll(context, "loki_kws_pref", keywords);
    }
}
