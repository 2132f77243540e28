/*
 * Reports an install activation to the server for a named source and records the outcome. run()
 * marks the start and waits in prepareIdentifiers for the referrer and an advertising ID or OAID.
 * It then sends the activation request through requestActivation unless the request is skipped,
 * and handleResult updates counters and preferences. Results are 1 for skipped, 2 for failed and 3
 * for success. The static reportCount and the preference keys nrf_act_alw_fe_reg and
 * nrf_act_custom_sta carry state across runs.
 */
package app.startup;

import android.content.Context;
import android.text.TextUtils;

import app.channel.ChannelStore;
import app.channel.HonorDevice;
import app.channel.ReferrerParser;
import app.config.KeywordConfig;
import app.core.SdkFacade;
import app.core3.PrefStore;
import app.device.AdvertisingIdConnection;
import devicelabel.DeviceLabeler;
import logging.EventLogger;
import app.event.EventRecorder;
import app.net2.FetchResult;
import app.net2.HttpFetcher;
import app.register.RegistrationReceiver;
import app.telemetry2.OaidFetcher;
import app.tracking.EventManager;

import parser.FlatBufferParser;

import okio.BufferedSource;

import request.ActivateRequest;
import request.ActivateResponse;

import schema.ConfigPayload;
import schema.ConfigRoot;

import java.io.IOException;
import java.nio.ByteBuffer;

public class InstallReportTask implements Runnable {
    // Number of successful activation reports in this process.
    public static int reportCount;
    public final String source;
    public final boolean force;

    public InstallReportTask(String source, boolean force) {
        this.source = source;
        this.force = force;
    }

    public final void prepareIdentifiers() {
        if (this.force &&
                (this.source.equals("referrer") ||
                        this.source.equals("shumeng") ||
                        this.source.equals("adid") ||
                        this.source.equals("device"))) {
            // Forced runs from these four sources raise the stored counter, clamped so 0 or less
            // becomes 1 and more than 4 becomes 3: a stored 4 gives 5 and is written as 3, a
            // stored 1 gives 2.
            int count = PrefStore.getInt("nrf_act_alw_fe_reg", 0L) + 1;
            PrefStore.putLong("nrf_act_alw_fe_reg", count <= 0 ? 1 : (count > 4 ? 3 : count));
        }
        ReferrerParser.resolveReferrer();
        // With advertising IDs enabled, an existing ID returns at once; otherwise a fetch starts,
        // followed by the 300 ms wait at the end.
        if (EventManager.getInstance().getConfig().isAdvertisingIdEnabled()) {
            if (!TextUtils.isEmpty(AdvertisingIdConnection.advertisedResult))
                return;
            new AdvertisingIdConnection(SdkFacade.getContext()).fetchAdId();
        } else {
            // The start source and a disabled OAID setting skip every wait.
            if ("start".equals(source) || !EventManager.getInstance().getConfig().isOaidEnabled())
                return;
            // Honor devices return at once when the needed OAIDs are known; otherwise they wait 2
            // seconds instead of 300 ms, and an interrupted sleep simply returns.
            if (HonorDevice.isHonorDevice()) {
                if (!HonorDevice.hasEmuiVersion()) {
                    if (!TextUtils.isEmpty(DeviceLabeler.getNewHonorOaid()))
                        return;
                } else {
                    String oldOaid = DeviceLabeler.getOldHonorOaid();
                    String extOaid = DeviceLabeler.getExtHonorOaid();
                    if (!TextUtils.isEmpty(oldOaid) && !TextUtils.isEmpty(extOaid))
                        return;
                }
                try {
                    Thread.sleep(2000L);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            // Other devices return when an OAID is already present, else fall through to the short
            // wait.
            if (!TextUtils.isEmpty(OaidFetcher.getOaid()))
                return;
        }
        try {
            Thread.sleep(300L);
        } catch (Exception e) {
        }
    }

    public final void handleResult(int result) {
        // Only 3 counts as success; result 1 from a skipped request changes no state.
        if (3 == result) {
            reportCount = 1 + reportCount;
            if (this.force && !this.source.equals("custom")) {
                // Success on a forced non-custom source lowers the counter raised in
                // prepareIdentifiers. There is no lower bound: a stored 0 becomes -1, and the next
                // forced run raises it to 0, which is clamped to 1.
                int count = PrefStore.getInt("nrf_act_alw_fe_reg", 0L) - 1;
                PrefStore.putLong("nrf_act_alw_fe_reg", (count > 4) ? 3 : count);
            }
            if (this.source.equals("custom"))
                PrefStore.putLong("nrf_act_custom_sta", 2L);
            RegistrationReceiver.sendRegisterSuccess(SdkFacade.getContext(), this.source);
            KeywordConfig.reportExternalSource();
        } else {
            // A failed custom run sets status 1 only when no status is stored, so it never
            // overwrites the success value 2.
            if (2 == result && this.source.equals("custom") && PrefStore.getInt("nrf_act_custom_sta", 0L) == 0)
                PrefStore.putLong("nrf_act_custom_sta", 1L);
            return;
        }
    }

    public final int requestActivation() {
        Context context = SdkFacade.getContext();
        FetchResult result = new HttpFetcher(context, new ActivateRequest(context, source), new ConfigParser(context)).executeSync();
        // Success needs kind 0 and a non-null body; anything else returns 2.
        if (result.kind == 0) {
            Object object = result.body;
            if (object != null) {
                ActivateResponse response = (ActivateResponse) object;
                String str = "";
                PrefStore.saveToken(response.token);
                // Server time is stored only once, when the response has a positive value and none
                // is saved yet.
                if (response.serverTime > 0L && PrefStore.getServerActivateTime() <= 0L) {
                    PrefStore.saveServerTime(response.serverTime);
                }
                if (SdkFacade.isNetworkAvailable()) {
                    // Attribution fields are saved and logged only with a network and a
                    // regAttrInfo of 0 or 1.
                    int i = response.regAttrInfo;
                    if (i == 1 || i == 0) {
                        String mac = response.mac;
                        if (mac == null) {
                            mac = "";
                        }
                        PrefStore.saveRegMac(mac);
                        String campaign = response.campaign;
                        if (campaign != null) {
                            str = campaign;
                        }
                        PrefStore.saveRegCampaign(str);
                        // Read before the new value is saved, so the first attribution logs the
                        // milliseconds since session start with the tag first, and later ones log
                        // -1 with an empty tag.
                        boolean hadRegAttrInfo = hasRegAttrInfo();
                        PrefStore.saveRegAttrInfo(response.regAttrInfo);
                        long now = System.currentTimeMillis();
                        long diff = 0L;
                        if (!hadRegAttrInfo) {
                            diff = now - EventManager.getSessionStart();
                            str = "first";
                        } else {
                            diff = -1L;
                            str = "";
                        }
                        EventLogger.logActivation(response.regAttrInfo, source, response.mac, response.campaign, diff, str);
                    }
                }
                // Channel data is updated on every successful response, whatever the network
                // state.
                ChannelStore.updateActivatedChannel(context, response.channel, source);
                ChannelStore.saveChannelInfo(response.channelName, response.channelSource, response.isChannelSaved());
                EventRecorder.getInstance().record(source, response.channelName);
                return 3;
            }
        }
        return 2;
    }

    /**
     * Only stored values 0 and 1 count as attribution already received.
     */
    public final boolean hasRegAttrInfo() {
        int i = PrefStore.getRegAttrInfo();
        return (i == 1 || i == 0);
    }

    @Override
    public void run() {
        EventRecorder.getInstance().begin(this.source);
        EventLogger.logMarker("AARTS_s_" + this.source);
        prepareIdentifiers();
        EventLogger.logMarker("ONPP_e_" + this.source);
        // Starts at 1 so that a skipped request reaches handleResult as neither success nor
        // failure.
        int result = 1;
        // Skip the request after 30 successful reports, or when auto tracking is on and not forced.
        if (reportCount < 30 && (this.force || !SdkFacade.isAutoTracking())) {
            result = requestActivation();
            EventLogger.logMarker("ODRQ_e_" + this.source);
            EventRecorder.getInstance().finish(this.source, (result == 3));
        }
        EventLogger.logMarker("OEQ_s_" + this.source);
        handleResult(result);
        EventLogger.logMarker("OEQ_e_" + this.source);
    }

    public static class ConfigParser extends FlatBufferParser {
        public ConfigParser(Context context) {
            super(context);
        }

        @Override
        public Object parseBody(ByteBuffer buffer) {
            return parseConfig(buffer);
        }

        @Override
        public void readHeader(BufferedSource reader) throws IOException {
            // Consumes a two-byte header before the body is parsed.
            reader.readShort();
        }

        /**
         * Returns null when the buffer has no root table or the root has no payload.
         */
        public ActivateResponse parseConfig(ByteBuffer buffer) {
            ConfigRoot root = ConfigRoot.parse(buffer);
            ActivateResponse response = null;
            if (root == null) {
                return null;
            }
            ConfigPayload payload = root.getPayload();
            if (payload != null) {
                response = new ActivateResponse(payload.getToken(),
                        payload.getServerTime(), payload.getRegAttrInfo(),
                        payload.getMac(), payload.getCampaign(), payload.getChannel(),
                        payload.getChannelName(), payload.getChannelSource(),
                        payload.getChannelSaved(), payload.getStatus(),
                        payload.getExpireTime(), payload.getDeviceId(),
                        payload.getAppId(), payload.getRegion(),
                        payload.getUserId(), payload.getTrackingFlag(),
                        payload.getRetryCount(), payload.getTimeout(), payload.getVersion());
            }
            return response;
        }
    }
}
