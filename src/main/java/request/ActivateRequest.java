/*
 * Builds the binary body of a "RegisterActivate" request. buildBody gathers locale, app, device,
 * screen, network, identity, referrer and third-party values into a FlatBuffers ActivateBody table
 * and returns its bytes. Every string and vector is written into the builder first, and only their
 * offsets go to ActivateBody.create, because FlatBuffers needs nested objects finished before the
 * table that points to them. The action changes what is gathered: "start" skips the provider query
 * and the encrypted payload. Overrides also set the URL, request id, header flags, User-Agent,
 * version byte and XOR byte used by BodyRequest.
 */
package request;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.channel.PayloadEncoder;
import app.core.SdkFacade;
import app.device.AdPrefs;
import app.device.AdvertisingIdConnection;
import app.device.CachedIdentity;
import app.device.DeviceInfoUtils;
import device.EnvironmentCheck;
import app.device.OperatorInfo;
import app.device.PackageInfoUtils;
import app.device.SetupHelper;
import app.device.TimeUtils;
import codec.BufferEncoder;
import flat.IntVectorWriter;
import header.HeaderBuilder;
import logging.EventLogger;
import logging.IdRecorder;
import app.network.NetworkUtils;
import device.params.ParamSource;
import app.core3.PrefStore;
import provider.ProviderInit;
import schema.ActivateBody;
import schema.KeyValue;
import app.tracking.CachedInfo;
import app.tracking.EventManager;
import app.upload.BodyRequest;
import app.upload.Chunk;
import android.os.LocaleList;

import com.google.flatbuffers.FlatBufferBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ActivateRequest extends BodyRequest {
    /**
     * Activation phase name; it is recorded with the chosen device id, passed to the duration logs
     * and written into the body.
     */
    public String action;
    /**
     * Supplies getRequestId and is passed to PayloadEncoder.buildRequest, so both use the same
     * CachedInfo instance.
     */
    public CachedInfo store;

    public ActivateRequest(Context context, String action) {
        super(context, "RegisterActivate");
        this.action = action;
        store = new CachedInfo();
    }

    /**
     * The report endpoint of the activation params (ActivationParams.getReportUrl), then the
     * request's path.
     */
    @Override
    public String getUrl() {
        ParamSource config = EventManager.getInstance().getConfig();
        // With no config or no report URL, the base class's URL is used instead of one built with
        // a null prefix.
        if (config == null || config.getReportUrl() == null) {
            return super.getUrl();
        }
        return config.getReportUrl() + "/" + getPath();
    }

    @Override
    public String getRequestId() {
        return store.getCachedId();
    }

    @Override
    public void writeHeader(HeaderBuilder builder) {
        builder.setFlags(8216);
    }

    @Override
    public boolean shouldPrecompress() {
        return true;
    }

    @Override
    public boolean hasChecksumPadding() {
        return true;
    }

    @Override
    public void applyHeaders(Context context, okhttp3.Request.Builder b) {
        // The existing User-Agent is removed first, so the request carries only the
        // device-specific value before the base class applies its headers.
        b.removeHeader("User-Agent")
                .addHeader("User-Agent", NetworkUtils.getUserAgentForDevice(context));
        super.applyHeaders(context, b);
    }

    @Override
    public byte[] buildBody() {
        // assemblyStart marks the start of the whole assembly and is logged as "request_total" at
        // the end.
        long assemblyStart = System.currentTimeMillis();
        Context context = getContext();
        // One builder holds every nested string and vector; each encodeString call returns an
        // offset that is used later in ActivateBody.create.
        FlatBufferBuilder builder = new FlatBufferBuilder();
        // config may be null; each use below then falls back to an empty string, false, or offset
        // 0 for the third-party ids.
        ParamSource config = EventManager.getInstance().getConfig();
        // First entry of the default locale list in Locale.toString form, for example en_US.
        int localeOffset = BufferEncoder.encodeString(builder, LocaleList.getDefault().get(0).toString());
        int identifierOffset = BufferEncoder.encodeString(builder, config != null ? config.getIdentifier() : "");
        long dateTime = System.currentTimeMillis();
        // The offset is requested in minutes and narrowed to a short; for example, UTC+8 would
        // give 480.
        short timeZone = (short) TimeUtils.getOffset(TimeUnit.MINUTES);
        int channelIdOffset = BufferEncoder.encodeString(builder, SdkFacade.getChannelId());
        int sdkNameOffset = BufferEncoder.encodeString(builder, SdkFacade.getSdkName());
        String packageName = context.getPackageName();
        int packageNameOffset = BufferEncoder.encodeString(builder, packageName);
        int version = SdkFacade.getBuildNumber();
        int brandOffset = BufferEncoder.encodeString(builder, SdkFacade.getBrand());
        long installTime = SdkFacade.getInstallTime();
        long lastSeen = SdkFacade.getLastSeen();
        int carriersOffset = addCarrierInfo(builder);
        int deviceModelOffset = BufferEncoder.encodeString(builder, SdkFacade.getDeviceModel());
        int screenOffset = addScreenInfo(builder, context);
        // When AdPrefs.isOemRestricted() is true, the installer is written as an empty string and
        // not looked up.
        int installerOffset = BufferEncoder.encodeString(builder, !AdPrefs.isOemRestricted() ? PackageInfoUtils.getInstallerPackage(context) : "");
        int api = Build.VERSION.SDK_INT;
        // The cached device id is used only when the network is available and the stored long
        // under that key is 0 or below (default 0); otherwise the Android id is read from the
        // context.
        String androidId = SdkFacade.isNetworkAvailable() && PrefStore.getLong3("nrf_act_u_csn_ud", 0L) <= 0 ? CachedIdentity.getDeviceId() : DeviceInfoUtils.getAndroidId(context);
        // The chosen id is recorded against the action before it is encoded.
        IdRecorder.getInstance().record(action, androidId);
        int androidIdOffset = BufferEncoder.encodeString(builder, androidId);
        int osVersionOffset = BufferEncoder.encodeString(builder, Build.VERSION.RELEASE);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int signatureOffset = BufferEncoder.encodeString(builder, PackageInfoUtils.loadSignatureHash(context));
        // 1 only when not OEM-restricted and the package is a system app; otherwise 0.
        short isSystemApp = AdPrefs.isOemRestricted() ? (short) 0 : PackageInfoUtils.isSystemApp(context, packageName) ? (short) 1 : (short) 0;
        int dataDirOffset = BufferEncoder.encodeString(builder, context.getApplicationContext().getFilesDir().getParent());
        int tokenOffset = BufferEncoder.encodeString(builder, PrefStore.getToken());
        int appIdOffset = BufferEncoder.encodeString(builder, config != null ? config.getAppId() : "");
        boolean vpn = NetworkUtils.isVpnConnected(context);
        boolean hasProxy = NetworkUtils.hasProxy();
        boolean environment = EnvironmentCheck.check(context);
        boolean limitAdTracking = AdvertisingIdConnection.limitAdTracking;
        boolean flagSet = config != null ? config.isFlagSet() : false;
        // SetupHelper is queried only in extended mode; otherwise ready is false.
        boolean ready = config != null && config.isExtendedMode() ? SetupHelper.isReady(context) : false;
        byte networkTypeCode = NetworkUtils.getNetworkTypeCode(context);
        int buildBrandOffset = BufferEncoder.encodeString(builder, Build.BRAND);
        int buildModelOffset = BufferEncoder.encodeString(builder, Build.MODEL);

        // Action "start" skips the provider query and writes an empty string instead.
        int providerOffset = BufferEncoder.encodeString(builder, !"start".equals(action) ? ProviderInit.query(context) : null);
        int advertisingIdOffset = BufferEncoder.encodeString(builder, AdvertisingIdConnection.advertisedResult);
        int deviceIdsOffset = addDeviceIds(builder);
        PrefStore.ReferrerData info = PrefStore.getReferrerData();
        long clickTime;
        long beginTime;
        int referrerOffset;
        // Without referrer data, offset 0 stands for no referrer string and both times are 0.
        if (info != null) {
            beginTime = info.beginTime;
            clickTime = info.clickTime;
            referrerOffset = BufferEncoder.encodeString(builder, info.data);
        } else {
            referrerOffset = 0;
            clickTime = 0;
            beginTime = 0;
        }
        int actionOffset = BufferEncoder.encodeString(builder, action);
        // Time spent collecting third-party ids is logged on its own as request_thirdids, apart
        // from the total.
        long thirdIdsStart = System.currentTimeMillis();
        int thirdIdsOffset = addThirdPartyIds(builder, config, action);

        EventLogger.logDuration("request_thirdids", action, "assemble", (System.currentTimeMillis() - thirdIdsStart));
        Chunk chunk = PayloadEncoder.buildRequest(SdkFacade.getContext(), store);
        PayloadEncoder.Envelope envelope = null;
        // The payload is encrypted only when buildRequest returned a chunk and the action is not
        // "start"; extended mode is passed to the encoder.
        if (chunk != null && !"start".equals(action)) {
            envelope = PayloadEncoder.encodePayload(chunk, config != null && config.isExtendedMode());
        }
        // Without an envelope, the key, IV and payload are written as empty strings and the flags
        // as 0.
        int end = ActivateBody.create(builder, localeOffset, identifierOffset, dateTime, timeZone, channelIdOffset, sdkNameOffset, packageNameOffset, version, brandOffset, installTime, lastSeen, carriersOffset, deviceModelOffset, screenOffset, installerOffset, api, androidIdOffset, osVersionOffset, elapsedRealtime, signatureOffset, isSystemApp, dataDirOffset, tokenOffset,
                appIdOffset, vpn, hasProxy, environment, limitAdTracking, flagSet, ready, networkTypeCode, buildBrandOffset, buildModelOffset, providerOffset, advertisingIdOffset, deviceIdsOffset, referrerOffset, clickTime, beginTime, actionOffset, thirdIdsOffset, (short) 1, BufferEncoder.encodeString(builder, envelope != null ? envelope.encryptedKey : ""), BufferEncoder.encodeString(builder, envelope != null ? envelope.iv : ""), envelope != null ? envelope.flags : (short) 0, BufferEncoder.encodeString(builder, envelope != null ? envelope.payload : ""), OperatorInfo.hasSimCard(context));
        // finish must follow create so the root table offset is written before the bytes are read.
        builder.finish(end);

        EventLogger.logDuration("request_total", action, "assemble", (System.currentTimeMillis() - assemblyStart));
        // FlatBuffers fills its buffer from the end, so sizedByteArray returns only the used part.
        return builder.sizedByteArray();
    }

    /**
     * Writes a three-short vector in the order height, width, dpi; a 1080x2400 portrait screen at
     * 420 dpi gives [2400, 1080, 420]. Values above 32767 wrap when cast to short.
     */
    public final int addScreenInfo(FlatBufferBuilder builder, Context context) {
        Display defaultDisplay = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        return ActivateBody.createScreenVector(builder, new short[]{(short) displayMetrics.heightPixels, (short) displayMetrics.widthPixels, (short) displayMetrics.densityDpi});
    }

    /**
     * Returns offset 0 when writeEntries yields null, so no carrier vector is referenced.
     */
    public final int addCarrierInfo(FlatBufferBuilder builder) {
        int[] l = IntVectorWriter.writeEntries(builder, SdkFacade.getPlugins());
        if (l != null) {
            return ActivateBody.createCarrierVector(builder, l);
        }
        return 0;
    }

    /**
     * Merges the config's params and then its extras for this action into one map. Each pair is
     * written as a KeyValue table; duplicate keys collapse in the HashMap, and the vector order
     * follows HashMap iteration. Returns 0 with no config or an empty map.
     */
    public final int addThirdPartyIds(FlatBufferBuilder builder, ParamSource config, String action) {
        int i = 0;
        if (config != null) {
            Map<String, String> params = new HashMap<>();
            config.fillParams(params);
            config.addExtra(params, action);
            if (params.size() > 0) {
                int pos = 0;
                int[] skeys = new int[params.size()];
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    skeys[pos] = KeyValue.create(builder, BufferEncoder.encodeString(builder, key), BufferEncoder.encodeString(builder, value));
                    pos++;
                }
                i = ActivateBody.createThirdIdsVector(builder, skeys);
            }
        }
        return i;
    }

    /**
     * Writes the stored referrer list as a string vector, or returns 0 when writeStrings yields
     * null.
     */
    public final int addDeviceIds(FlatBufferBuilder builder) {
        int[] result = IntVectorWriter.writeStrings(builder, PrefStore.getReferrerList());
        if (result != null) {
            return ActivateBody.createDeviceIdsVector(builder, result);
        }
        return 0;
    }

    @Override
    public byte getVersion() {
        return (byte) 11;
    }

    @Override
    public byte getXorKey() {
        return (byte) 107;
    }
}
