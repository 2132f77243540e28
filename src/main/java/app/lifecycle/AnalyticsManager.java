/*
 * Singleton hub that creates one PbChannel, AbChannel, AdSimplify, ClSimplify, LrdSimplify,
 * ApmSimplify and StatsUploader up front and drives them. init posts a one-time setup to
 * pbChannel. The setup registers a receiver for screen and connectivity broadcasts, gathers event
 * parameter names, updates counter settings, reports a process start and schedules an "init"
 * trigger on each component. Later, screen-on and available-network broadcasts reschedule those
 * triggers. sendEvent and sendVadEvent compress a bundle into an EventRecord for pbChannel or
 * abChannel, and collectBundles merges bundles from listeners and SdkRegistry callbacks. init,
 * recordCount, recordBundle and listener changes do nothing unless FeatureFlags.ENABLE_ALEX is
 * enabled.
 */
package app.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.Display;

import app.analytics.AbChannel;
import app.analytics.AdSimplify;
import app.analytics.ApmSimplify;
import app.analytics.ClSimplify;
import app.analytics.LrdSimplify;
import app.analytics.PbChannel;
import app.analytics.StatsUploader;

import app.config.KeywordConfig;

import app.core.SdkFacade;

import app.core2.SdkRegistry;

import app.device.DeflateUtils;
import app.device.OperatorInfo;
import app.device.SamplingGate;

import app.event.EventRecord;

import app.intent.IntentActions;

import app.metrics2.AppInfo;
import app.metrics2.ReflectiveSdkInfo;
import app.metrics2.StatsReporter;

import app.report.EventReporter;

import app.sdk.EventParams;
import app.sdk.FeatureFlags;
import app.analytics.SdkFactory;

import app.util.AppInstall;
import app.util.AppSession;
import app.util.BundleUtils;
import app.util.CacheFiles;
import app.util.CounterSettings;
import app.util.FeatureGate;
import app.util.KeyProvider;
import app.util.Prefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class AnalyticsManager {

    /**
     * Written on the pbChannel thread after setup and read on callers' threads; volatile makes the
     * flag visible to both.
     */
    private volatile boolean started;

    /**
     * Built from appId in init before setup is posted, so setup can read its version code and the
     * receiver can pass it when reporting; null until init runs with the flag enabled.
     */
    private ReflectiveSdkInfo config;

    /**
     * Synchronized because additions happen on callers' threads, removals run on pbChannel and
     * collectBundles copies the list.
     */
    private List<SdkFactory.EventListener> listeners = Collections
            .synchronizedList(new ArrayList<SdkFactory.EventListener>());
    /**
     * Maps each key to the last value given to recordCount; a later put for the same key replaces
     * its value instead of adding to it.
     */
    private SparseIntArray counters = new SparseIntArray();
    /**
     * Filled during setup with the values of EVENT_PARAM* String fields; as a set, a value found
     * in both scanned classes is kept once.
     */
    private Set<String> eventParamNames = Collections
            .synchronizedSet(new HashSet<String>());
    /**
     * Holds the elapsedRealtime of setup when some display was on; otherwise it stays 0.
     */
    private AtomicLong lastActiveTime = new AtomicLong(0);
    private PbChannel pbChannel;
    private AbChannel abChannel;
    private AdSimplify adSimplify;
    private ClSimplify clSimplify;
    private LrdSimplify lrdSimplify;
    private ApmSimplify apmSimplify;
    private StatsUploader statsUploader;

    private AppStateDispatcher stateDispatcher;

    /**
     * Every component exists once the instance does, so the getters and the receiver can use them
     * even before init.
     */
    private AnalyticsManager() {
        pbChannel = PbChannel.create();
        abChannel = AbChannel.create();
        adSimplify = AdSimplify.create();
        clSimplify = ClSimplify.create();
        lrdSimplify = LrdSimplify.create();
        apmSimplify = ApmSimplify.create();
        statsUploader = StatsUploader.create();
        stateDispatcher = new AppStateDispatcher();
    }

    /**
     * Holder idiom: INSTANCE is built when SingletonHolder is first used, and class initialization
     * gives concurrent first callers the same instance.
     */
    public static AnalyticsManager getInstance() {
        return SingletonHolder.getSingleton();
    }

    public ClSimplify getClSimplify() {
        return clSimplify;
    }

    public LrdSimplify getLrdSimplify() {
        return lrdSimplify;
    }

    public ApmSimplify getApmSimplify() {
        return apmSimplify;
    }

    public StatsUploader getStatsUploader() {
        return statsUploader;
    }

    private static abstract class SingletonHolder {
        public static final AnalyticsManager INSTANCE = new AnalyticsManager();

        public static AnalyticsManager getSingleton() {
            return INSTANCE;
        }
    }

    /**
     * pause and resume are paired: pause asks pbChannel to schedule its session reset and resume
     * cancels that request.
     */
    public void pause() {
        if (pbChannel != null) {
            pbChannel.scheduleSessionReset();
        }
    }

    public void resume() {
        if (pbChannel != null) {
            pbChannel.cancelSessionReset();
        }
    }

    /**
     * send process start event
     */
    private void reportProcessStart() {
        // Runs once per global prefs store: only the very first process, and only on a first
        // install in debug mode, resets the total duration to 0.
        boolean value = Prefs.getBoolGlobal("s_p_f_f", false);
        if (!value){
            if (AppInstall.isFirstInstall(SdkFacade.getContext())
                    && SdkFacade.isDebugMode()) {
                CounterSettings.setTotalDuration(0);
            }
            Prefs.putBoolGlobal("s_p_f_f",true);
        }

        // process_start is sent only when the global gate passes; origin_type_l is added only when
        // the network is available, so offline starts omit the level.
        if (FeatureGate.checkGlobalGate()) {
            Bundle bundle = new Bundle();
            bundle.putString("name_s", "process_start");
            bundle.putString("pro_name_s", KeyProvider.getKey());
            if (SdkFacade.isNetworkAvailable()) {
                bundle.putInt("origin_type_l", KeywordConfig.getLevel());
            }
            StatsReporter.getReporter().trackEvent(67301493, bundle);
        }
    }

    /**
     * Sums the stored values over all keys, e.g. puts (1,3), (2,5), then (1,4) give 4 + 5 = 9,
     * because the second put for key 1 replaced 3.
     */
    private int totalCount() {
        int count = 0;
        if (counters != null) {
            for (int i = 0; i < counters.size(); i++) {
                count += counters.valueAt(i);
            }
        }
        return count;
    }


    /**
     * Stores the value and returns the new total over all keys; with the flag disabled nothing is
     * stored and 0 is returned.
     */
    public int recordCount(final int key, final int value) {
        int count = 0;

        if (FeatureFlags.ENABLE_ALEX.isEnabled()) {
            if (counters != null) {
                counters.put(key, value);
            }
            count = totalCount();
        }

        return count;
    }

    /**
     * Fills the record's header fields, adds the common _acm keys to the bundle, then writes the
     * bundle as JSON, deflates its UTF-8 bytes and stores the Base64 text as EV. A null bundle
     * gets a new one; otherwise the caller's bundle gains these keys.
     */
    private EventRecord buildEvent(int eventId, String eventName,
                                   Bundle bundle, int sessionEpoch, int flushType, long timestamp,
                                   boolean isRealtime, boolean isVad, String sessionTag,
                                   String moduleTag) {

        EventRecord event = new EventRecord();
        event.setEN(eventId);
        event.setMN(eventName);
        event.setET(timestamp);
        event.setNT(AppSession.getNetworkType(SdkFacade.getContext()));
        event.setVC(SdkFacade.getBuildNumber());
        event.setVN(SdkFacade.getBrand());
        event.setCI(SdkFacade.getSdkName());
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("is_old_user_acm", CounterSettings.isOldUser());
        bundle.putBoolean("has_sim_card_acm",
                OperatorInfo.hasSimCard(SdkFacade.getContext()));
        // ab_test_tag_acm is set only when a token provider is registered and it returns a
        // non-empty token.
        SdkRegistry.TokenProvider provider = SdkRegistry.getTokenProvider();
        if (provider != null) {
            String token = provider.getToken();
            if (!TextUtils.isEmpty(token)) {
                bundle.putString("ab_test_tag_acm", token);
            }
        }

        // The three vad_* keys are added only when the signature check passes.
        if (AppInfo.checkSignature(SdkFacade.getContext())) {
            bundle.putString("vad_app_name_acm",
                    AppInstall.getAppLabel(SdkFacade.getContext()));
            bundle.putString("vad_device_model_acm", AppInstall.getDeviceModel());
            bundle.putString("vad_platform_type_acm", "Android");
        }
        // These two keys are put even when their values are null; the loop below then writes such
        // values as the string NULL.
        bundle.putString("part_key_acm", sessionTag);
        bundle.putString("part_version_acm", moduleTag);
        JSONObject jsonObject = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                // A null value becomes "NULL" because JSONObject.put with null removes the key; a
                // JSONException, such as for a NaN double, skips only that key.
                jsonObject.put(key, bundle.get(key) == null ? "NULL" : bundle.get(key));
            } catch (JSONException e) {
            }
        }
        // If encoding fails, EV is left unset and the record is still returned.
        try {
            // zip message
            event.setEV(Base64.encodeToString(DeflateUtils.deflate(jsonObject
                            .toString().getBytes("UTF-8")),
                    Base64.NO_WRAP));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return event;
    }

    /**
     * Wraps flags under a_bg_cad_key and forwards them through recordBundle, so they reach the
     * dispatcher only with the flag enabled.
     */
    public void sendBackgroundEvent(int flags) {
        Bundle bundle = new Bundle();
        bundle.putInt("a_bg_cad_key", flags);
        getInstance().recordBundle(bundle);
    }

    /**
     * Forwards the bundle to the state dispatcher when the feature is enabled.
     */

    public void recordBundle(final Bundle bundle) {
        if (FeatureFlags.ENABLE_ALEX.isEnabled()) {
            if (stateDispatcher != null) {
                stateDispatcher.handleBackgroundFlags(bundle);
            }
        }
    }

    /**
     * Initializes the manager; the setup runs on pbChannel.
     */
    public void init(String appId) {
        if (FeatureFlags.ENABLE_ALEX.isEnabled()) {
            // This check is not atomic with the post below. run() checks again on pbChannel,
            // so a second setup that starts after the first has finished returns at once.
            if (started) {
                return;
            }

            try {
                // Runs on the caller's thread before the post; a construction failure is rethrown
                // unchecked, and nothing is posted. Each init before setup finishes builds config
                // again.
                config = new ReflectiveSdkInfo(appId);
            } catch (Exception e2) {
                throw new RuntimeException(e2);
            }

            // Setup runs on pbChannel, in order with the listener removals that are also posted
            // there.
            pbChannel.post(new Runnable() {

                private void setUp() {

                    FeatureFlags.refresh();

                    Context appContext = SdkFacade.getContext();

                    // One receiver is registered once per action, so all three broadcasts reach
                    // it; screen off arrives but onReceive ignores it.
                    ScreenNetworkReceiver receiver = new ScreenNetworkReceiver();
                    appContext.registerReceiver(receiver, new IntentFilter(IntentActions.ACTION_SCREEN_ON));
                    appContext.registerReceiver(receiver, new IntentFilter(IntentActions.ACTION_SCREEN_OFF));
                    // A failure to register for connectivity is ignored, so setup continues
                    // without network triggers.
                    try {
                        appContext.registerReceiver(receiver, new IntentFilter(IntentActions.ACTION_CONNECTIVITY));
                    } catch (Exception e) {
                    }

                    collectAllEventParams();

                    // An old user is anyone past the first install. The stored last version code
                    // only rises: stored 12 with config 10 keeps 12, while stored 9 with config 10
                    // stores 10.
                    CounterSettings.setOldUser(!AppInstall
                            .isFirstInstall(appContext));
                    int storedVc = config.getVersionCode();
                    if (CounterSettings.getLastVersionCode() < storedVc) {
                        CounterSettings.setLastVersionCode(storedVc);
                    }

                    // Setup time counts as the last activity only when at least one display is not
                    // off.
                    if (isAnyDisplayOn(appContext)) {
                        lastActiveTime.set(SystemClock.elapsedRealtime());
                    }

                    reportProcessStart();
                    if (SdkFacade.isDebugMode()) {
                        pbChannel.onDebugInit();
                    }
                }

                private void collectAllEventParams() {
                    collectEventParams(EventParams.class);
                    collectEventParams(IntentActions.class);

                }

                // collects the values of public String fields whose names start with EVENT_PARAM
                private void collectEventParams(Class type) {

                    // getFields returns public fields, inherited ones included; get(null) reads
                    // static values, and any field that cannot be read this way is skipped. Only
                    // names starting with EVENT_PARAM contribute values.
                    for (Field item : type.getFields()) {
                        if (item.getType() == String.class) {
                            try {
                                String value = (String) item.get(null);
                                if (item.getName().startsWith("EVENT_PARAM")) {
                                    eventParamNames.add(value);
                                }
                            } catch (Exception exception) {
                            }
                        }
                    }
                }

                @Override
                public void run() {

                    // started is set only after setUp returns, so if setUp throws, started stays
                    // false and a later init posts setup again.
                    if (started) {
                        return;
                    }

                    setUp();
                    started = true;

                    long delay;

                    // Debug mode merges the cached and legacy files before scheduling and uses a
                    // shorter delay, 500 ms instead of 3500 ms.
                    if (SdkFacade.isDebugMode()) {
                        CacheFiles.mergeCacheFiles();
                        CacheFiles.mergeLegacyFiles();
                        CacheFiles.mergeClLegacyFiles();
                        CacheFiles.mergeLrdLegacyFiles();
                        delay = 500;
                    } else {
                        delay = 3500;
                    }
                    // Every component gets the same "init" delay; statsUploader is passed 0 here,
                    // while the receiver passes 1 on screen on and 3 on network.
                    pbChannel.scheduleTrigger("init", delay);

                    abChannel.scheduleTrigger("init", delay);
                    adSimplify.scheduleTrigger("init", delay);
                    clSimplify.scheduleTrigger("init", delay);
                    lrdSimplify.scheduleTrigger("init", delay);
                    apmSimplify.scheduleTrigger("init", delay);
                    statsUploader.scheduleUpload(0);

                }
            });
        }
    }

    /**
     * Builds the record on the caller's thread and posts it to pbChannel; this path does not check
     * ENABLE_ALEX.
     */
    public void sendEvent(final String eventName, final int eventId,
                          final Bundle bundle, final int sessionEpoch, final int flushType,
                          final long timestamp, final boolean isRealtime,
                          final boolean isVad, final String sessionTag, final String moduleTag) {

        EventRecord event = buildEvent(eventId, eventName, bundle, sessionEpoch,
                flushType, timestamp, isRealtime, isVad, sessionTag, moduleTag);
        // Plain events go through pbChannel and VAD events through abChannel, each tagged
        // with flushType.
        pbChannel.postEvent(event, flushType);

    }

    public void addListener(SdkFactory.EventListener listener) {
        if (FeatureFlags.ENABLE_ALEX.isEnabled()) {
            // Null listeners are ignored. A listener added twice is stored twice, because the list
            // keeps duplicates.
            if (listener == null) {
                return;
            }
            // Added at once on the caller's thread, while removal is posted to pbChannel.
            listeners.add(listener);
        }
    }

    /**
     * Returns true at the first display whose state is anything but STATE_OFF; any exception, such
     * as a missing DisplayManager, yields false.
     */
    private boolean isAnyDisplayOn(Context context) {
        boolean result = false;
        try {
            DisplayManager manager = (DisplayManager) context
                    .getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = manager.getDisplays();
            for (Display display : displays) {
                if (display.getState() != Display.STATE_OFF) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public ReflectiveSdkInfo getConfig() {
        return config;
    }

    public void setSessionId(String sessionId) {
        pbChannel.setSessionId(sessionId);
    }

    /**
     * When the signature check passes, the name gets a _VAD suffix, e.g. "login" becomes
     * "login_VAD"; the record is then posted to abChannel with flushType.
     */
    public void sendVadEvent(String eventName, int eventId, Bundle bundle,
                             int sessionEpoch, int flushType, long timestamp, boolean isRealtime,
                             boolean isVad, String sessionTag, String moduleTag) {
        EventRecord event = buildEvent(eventId,
                AppInfo.checkSignature(SdkFacade.getContext()) ? eventName + "_VAD"
                        : eventName, bundle, sessionEpoch, flushType, timestamp,
                isRealtime, isVad, sessionTag, moduleTag);
        abChannel.postEvent(event, flushType);
    }

    /**
     * Removal runs on pbChannel after work posted earlier, such as setup; List.remove drops only
     * the first of duplicate entries.
     */
    public void removeListener(final SdkFactory.EventListener listener) {
        // remove listener implent in sequence
        if (FeatureFlags.ENABLE_ALEX.isEnabled()) {
            pbChannel.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listeners.remove(listener);
                    }
                }
            });
        }
    }

    /**
     * Each listener fills its own new bundle, and the bundles are merged in list order, so the
     * last listener setting a key wins; callback results are merged afterwards and override
     * listener keys.
     */
    public Bundle collectBundles() {
        // merge the bundles of the listeners and the registered callbacks (a copy taken under the
        // list's lock, as listeners are added and removed on other threads)
        List<SdkFactory.EventListener> listeners = new ArrayList<>(this.listeners);
        int size = listeners.size();
        List<Bundle> bundles = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            try {
                Bundle bundle = new Bundle(20);
                bundles.add(bundle);
                listeners.get(i).fillBundle(bundle);
            } catch (Exception e) {
                // A RuntimeException from a listener propagates and ends the merge; other
                // exceptions are ignored, and that listener's bundle keeps whatever it filled
                // before failing.
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
            }
        }

        Bundle eventBundle = new Bundle();
        for (Bundle item : bundles) {
            eventBundle.putAll(item);
        }

        Bundle rawdata = new Bundle();
        Bundle tmp = new Bundle();
        // rawdata is cleared after each callback so keys from one callback do not carry into the
        // next; an exception from any callback ends the loop, and what was merged before it is
        // kept.
        try {
            Set<SdkRegistry.BundleCallback> callbacks = SdkRegistry.getCallbacks();
            for (SdkRegistry.BundleCallback bundleBuilder : callbacks) {
                bundleBuilder.onBundle(rawdata, SdkFacade.getContext());
                BundleUtils.copyBundle(tmp, rawdata);
                eventBundle.putAll(tmp);
                rawdata.clear();
            }
        } catch (Exception e) {
        }
        return eventBundle;
    }

    public boolean isStarted() {
        return started;
    }

    public PbChannel getPbChannel() {
        return pbChannel;
    }

    public AbChannel getAbChannel() {
        return abChannel;
    }

    public AdSimplify getAdSimplify() {
        return adSimplify;
    }

    /**
     * Acts only on screen on and on connectivity with an available network; every other case
     * returns before reporting.
     */
    class ScreenNetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            String event = null;

            // On screen on, a debug build sampled by isInPercentage with 1 reports a tag. Every
            // component except apmSimplify then gets a 500 ms "screen" trigger, pbChannel is
            // woken, and the dispatcher receives 128 under a_bg_cad_key.
            if (action.equals(IntentActions.ACTION_SCREEN_ON)) {
                if (SdkFacade.isDebugMode()
                        && SamplingGate.isInPercentage(
                        SdkFacade.getContext(), 1)) {
                    StatsReporter.getReporter().reportTag("xalex_screen_on");
                }

                pbChannel.scheduleTrigger("screen", 500);
                abChannel.scheduleTrigger("screen", 500);
                statsUploader.scheduleUpload(1);

                pbChannel.onWake();
                adSimplify.scheduleTrigger("screen", 500);
                clSimplify.scheduleTrigger("screen", 500);
                lrdSimplify.scheduleTrigger("screen", 500);

                Bundle bundle = new Bundle();
                bundle.putInt("a_bg_cad_key", 128);
                stateDispatcher.handleBackgroundFlags(bundle);

                event = "screen_on";
            } else if (action.equals(IntentActions.ACTION_CONNECTIVITY)) {

                if (context == null) {
                    return;
                }

                ConnectivityManager cm = null;
                try {
                    cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (cm == null) {
                    return;
                }
                NetworkInfo info = null;
                try {
                    info = cm.getActiveNetworkInfo();
                } catch (Exception e2) {
                }

                // Only an available active network schedules work; a lost network, or no network
                // info, returns without reporting.
                if (info != null && info.isAvailable()) {
                    statsUploader.scheduleUpload(3);
                    pbChannel.onWake();

                    pbChannel.scheduleTrigger("network", 500);
                    abChannel.scheduleTrigger("network", 500);

                    adSimplify.scheduleTrigger("network", 500);
                    clSimplify.scheduleTrigger("network", 500);
                    lrdSimplify.scheduleTrigger("network", 500);

                    event = "network_changed";
                } else {
                    return;
                }
            } else {
                return;
            }

            // Reached only with event set to screen_on or network_changed.
            EventReporter.report(context, config, event);
        }
    }
}
