/*
 * Coordinates SDK startup. init stores the parameter source once and starts background collection
 * of device identifiers and attribution. start and warmUp load listener modules after short
 * delays, and static helpers log events and send package-local broadcasts. The single INSTANCE
 * owns a single-thread executor for install reports and an optional ReportScheduler, which routes
 * its reports back through submitTask. warmUp and loadModules dereference the config set by init,
 * so init must run first.
 */
package app.tracking;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.config.KeywordConfig;
import app.channel.ChannelListStore;
import app.core.SdkFacade;
import app.core3.PrefStore;
import app.device.AdPrefs;
import app.device.AdvertisingIdConnection;
import app.device.DeviceInfoUtils;
import app.device.OperatorInfo;
import app.device.SetupHelper;
import app.network.NetworkUtils;
import app.register.RegistrationReceiver;
import app.startup.InstallReportTask;
import app.startup.StartupTask;
import app.telemetry2.OaidFetcher;
import attribution.AttributionSender;
import device.params.BaseParamBuilder;
import device.params.ParamSource;
import devicelabel.DeviceLabeler;
import fornaxbridge.FornaxBridge;
import logging.EventLogger;
import provider.ProviderInit;
import bolts.Continuation;
import bolts.Task;

/**
 * 管理器，负责管理各个组件的加载与事件调度
 */
public class EventManager {

    /**
     * This is an eagerly created singleton whose constructor runs at class load, so SdkFacade must
     * be usable by then.
     */
    public static final EventManager INSTANCE = new EventManager();

    /** 上次心跳时间 */
    public static long lastPingTime = 0;
    /** 会话开始时间 */
    public static long sessionStart = System.currentTimeMillis();

    /** 定时调度器 */
    public ReportScheduler scheduler;

    /**
     * This executor has a single thread, so install-report tasks from submitTask and the debug
     * StartupTask run one at a time in submission order.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();

    public ParamSource config;

    public boolean initialized;

    public List plugins = new ArrayList();
    /**
     * Decided once in the constructor: ConditionalListener is included only when SdkFacade reports
     * the network as available.
     */
    public final Class[] moduleClasses;

    public EventManager() {
        if (SdkFacade.isNetworkAvailable()) {
            moduleClasses = new Class[]{
                    ConditionalListener.class,
                    StartupListener.class,
                    PollingListener.class};
        } else {
            moduleClasses = new Class[]{
                    StartupListener.class,
                    PollingListener.class};
        }

        // Restarts the session clock for active users; otherwise the value set when the class
        // loaded is kept.
        boolean isActive = PrefStore.isUserActive();
        if (isActive) {
            sessionStart = System.currentTimeMillis();
        }
    }

    public static EventManager getInstance() {
        return INSTANCE;
    }

    public void init(ParamSource source) {
        synchronized (this) {
            // Guards against repeated initialization: only the first caller's source is kept, and
            // later calls return without starting any work.
            if (initialized) {
                return;
            }
            this.config = source;
            this.initialized = true;
        }
        Continuation setupTask = new Continuation() {

            @Override
            public Object then(Task task) {
                if (SdkFacade.isDebugMode() && source instanceof BaseParamBuilder) {
                    RegistrationReceiver.getInstance().captureStackTrace();
                }
                return null;
            }
        };
        // Identifier collection runs on a background thread. The continuation then runs on the UI
        // thread after it finishes, whether or not it threw.
        Task.call(new Callable() {
            /**
             * 加载AdId、注册接收器、获取运营商信息等
             */
            @Override
            public Object call() {
                Context context = SdkFacade.getContext();
                // The advertising id is skipped when AdPrefs.isOemRestricted() is true.
                if (!AdPrefs.isOemRestricted()) {
                    // 获取AdId
                    new AdvertisingIdConnection(context).fetchAdId();
                }
                // 注册接收器
                RegistrationReceiver.register(context);
                // 获取OAID
                if (readConfig(EventManager.this).isOaidEnabled()) {
                    OaidFetcher.getOaid();
                }
                if (readConfig(EventManager.this).isDevIdEnabled()) {
                    ChannelListStore.loadChannelList();
                }
                // Operator and WLAN interface lookups run only when the config enables them and
                // the Fornax bridge is off.
                if (readConfig(EventManager.this).isOperatorEnabled()
                        && !FornaxBridge.isFornaxEnabled()) {
                    NetworkUtils.getWlanInterfaces();
                    OperatorInfo.getNetworkOperator(context);
                    OperatorInfo.getSimOperator(context);
                }
                ProviderInit.init(context);

                return true;
            }
        }, Task.BACKGROUND_EXECUTOR).continueWith(setupTask, Task.UI_THREAD_EXECUTOR);

        if (SdkFacade.isDebugMode()) {
            executor.execute(new StartupTask());
        }
        // 发送归因信息
        if (!(config.isPrivacyLimited())) {
            AttributionSender.send(
                    config.isEnabled3(),
                    config.isTrackingEnabled(),
                    config.getProductId()
            );
        }
    }

    public static ParamSource readConfig(EventManager manager) {
        return manager.config;
    }

    /**
     * Without a scheduler, the event is logged and broadcast after 3 seconds; with one, it is sent
     * at once. The scheduler itself is not used in either case, and active users also trigger an
     * async device-label request.
     */
    public static void sendEventDelayed(final String event) {
        EventManager manager = EventManager.getInstance();
        if (manager.scheduler == null) {
            // Delayed sending if scheduler not ready
            Task.delay(3000L).continueWith(new Continuation() {
                @Override
                public Object then(Task task) {
                    dispatchEvent(event);
                    return null;
                }
            });
        } else {
            sendEvent(event);
        }
        if (PrefStore.isUserActive()) {
            DeviceLabeler.getDeviceLabelAsync(null);
        }
    }

    public static ExecutorService getExecutor(EventManager manager) {
        return manager.executor;
    }

    public static void dispatchEvent(String event) {
        sendEvent(event);
    }

    /**
     * Logs the event, then broadcasts it as an extra, limited to this app's package so only its
     * own receivers get it.
     */
    public static void sendEvent(String event) {
        Context context = SdkFacade.getContext();
        EventLogger.logEvent(context, event);
        // 发送广播触发系统事件
        Intent intent = new Intent("");
        intent.putExtra("", event);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Under auto-tracking, the ping is allowed only when no start time is recorded or the start
     * time equals the build number; e.g. a start time of 0 passes.
     */
    public static void pingThrottled() {
        boolean autoTracking = true;
        if (SdkFacade.isAutoTracking()) {
            long startTime = SdkFacade.getStartTime();
            autoTracking = startTime == 0 || SdkFacade.getBuildNumber() == startTime;
        }
        if (autoTracking) {
            long sta = PrefStore.getInt("", 0L);
            // A stored status of 2 suppresses pings entirely.
            if (sta == 2) {
                return;
            }
            long delta = System.currentTimeMillis() - lastPingTime;
            // Drops a ping within 2 seconds of the last one: pings at t and t+1500 ms send once,
            // and a third at t+2500 ms sends again. A delta of zero or less, as after the clock
            // moves back, does not block.
            if (delta > 0 && delta <= TimeUnit.SECONDS.toMillis(2)) {
                return;
            }
            lastPingTime = System.currentTimeMillis();
            Context context = SdkFacade.getContext();
            Intent intent = new Intent("");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static long getSessionStart() {
        return sessionStart;
    }

    public static void pingNow() {
        long value = PrefStore.getInt("", 0L);
        // Any positive stored value cancels the ping; otherwise the session clock restarts before
        // the broadcast.
        if (value > 0) {
            return;
        }
        sessionStart = System.currentTimeMillis();
        Context context = SdkFacade.getContext();
        Intent intent = new Intent("");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Reads the singleton's config rather than this instance's, so every caller sees the one set
     * by init.
     */
    public ParamSource getConfig() {
        EventManager manager = getInstance();
        return manager.config;
    }

    public void submitTask(String str, boolean force) {
        executor.execute(new InstallReportTask(str, force));
    }

    /**
     * Events are dropped silently while no scheduler exists, e.g. under auto-tracking outside test
     * mode.
     */
    public void forwardEvent(String s) {
        if (scheduler != null) {
            scheduler.schedule(s);
        }
    }

    /**
     * Creates the scheduler first. After 500 ms, on a background thread, it registers the channel
     * correction receiver, hands the executor and config to KeywordConfig, and loads modules.
     */
    public void start() {
        resetScheduler();
        // 延迟启动
        Task delayTask = Task.delay(500L);
        delayTask.continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                ChannelCorrectionReceiver.register();
                KeywordConfig.setExecutor(EventManager.getExecutor(EventManager.this));
                KeywordConfig.registerListener(readConfig(EventManager.this));

                loadModules();
                return null;
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    public synchronized void loadModules() {
        // 已有插件时无法继续处理，直接抛出
        int last = plugins.size() - 1;
        if (last >= 0) {
            plugins.remove(last);
            throw null;
        }
        // 加载模块
        for (int i = 0; i < moduleClasses.length; i++) {
            Class clazz = moduleClasses[i];
            // PollingListener is skipped unless the config enables device ids; this calls
            // getConfig, so init must have run.
            if (clazz.getName().equals(PollingListener.class.getName())
                    && !getConfig().isDevIdEnabled()) {
                continue;
            }
            try {
                // Instances are discarded, and a class that fails to instantiate is ignored and
                // adds no placeholder.
                clazz.newInstance();
                // 实例不保留，仅加入占位
                plugins.add(null);
            } catch (Exception ex) {
                // Ignore module load failure
            }
        }
        // 存在插件时同样直接抛出
        Iterator iter = plugins.iterator();
        if (iter.hasNext()) {
            iter.next();
            throw null;
        }
    }

    public final void resetScheduler() {
        // Auto-tracking outside test mode keeps any previous scheduler, which is still null on the
        // first start. In that case forwardEvent drops events and sendEventDelayed always waits 3
        // seconds.
        if (SdkFacade.isAutoTracking() && !SdkFacade.isTestMode()) {
            return;
        }
        this.scheduler = new ReportScheduler();
    }

    public void warmUp() {
        if (!SdkFacade.isDelayedInit()) {
            // When init is not delayed, the value 1 is written right away; the background task
            // writes it again either way.
            PrefStore.putLong("", 1L);
        }

        SetupHelper.setup(SdkFacade.getContext());

        // 后台任务
        Callable task = new Callable() {
            @Override
            public Boolean call() {
                Context context = SdkFacade.getContext();

                PrefStore.putLong("", 1L);
                // 读取ANDROID_ID
                DeviceInfoUtils.getAndroidId(context);
                ParamSource config = EventManager.getInstance().getConfig();
                // Labeling runs for an active config unless SdkFacade.isNetworkAvailable() and the
                // Fornax bridge are both on.
                if (config.isActive() && (!SdkFacade.isNetworkAvailable() || !FornaxBridge.isFornaxEnabled())) {
                    // 生成device label
                    DeviceLabeler.label(context, SdkFacade.getChannelId(), SdkFacade.getSdkName());
                }
                // 获取OAID
                if (config.isOaidEnabled()) {
                    OaidFetcher.getOaid();
                }
                // 获取网络运营商
                if (config.isOperatorEnabled() && !FornaxBridge.isFornaxEnabled()) {
                    NetworkUtils.getWlanInterfaces();
                    OperatorInfo.getNetworkOperator(SdkFacade.getContext());
                    OperatorInfo.getSimOperator(SdkFacade.getContext());
                }
                if (config.isDevIdEnabled()) {
                    ChannelListStore.loadChannelList();
                }
                return true;
            }
        };

        // The collection task and the 700 ms module load are independent, so modules may load
        // before collection finishes.
        Task.call(task, Task.BACKGROUND_EXECUTOR);
        Task delayTask = Task.delay(700L);
        delayTask.continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                loadModules();
                return null;
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

}
