/*
 * Obtains the device OAID and caches it in the static oaid field. fetch lets only one lookup run
 * at a time, guarded by inProgress under the class lock. Each lookup creates an instance whose
 * initSdk arms a two-second timeout on the main looper and starts the MDID SDK with the instance
 * as listener; when AdPrefs.isHuaweiDevice is true it also queries AdvertisingIdClient on a
 * thread. Whichever of these reaches complete first is delivered. The wrapper in fetch then caches
 * a non-empty successful value and clears inProgress.
 */
package app.telemetry2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import app.core.SdkFacade;
import app.device.AdPrefs;

public class OaidFetcher implements IIdentifierListener {
    public Callback callback;
    public Handler handler;
    /**
     * Shared by all instances. It is true from the moment fetch claims the lookup until the
     * wrapper callback clears it, so any second caller in that window is told false.
     */
    public static boolean inProgress;
    public static String oaid = "";
    /**
     * Counts rescue fetches made by getOaid. It is never reset, so at most two happen over the
     * process lifetime.
     */
    public static int retryCount;
    public long startTime;
    /**
     * Once-only flag for this instance, read and set under the instance's lock in complete.
     */
    public boolean notified = false;

    /**
     * 外部调用
     *
     * @param callback 回调接口
     */
    public static void fetch(final Callback callback) {
        //如果已经加载到了oaid，直接回调
        if (!isEmpty(oaid)) {
            if (callback != null) {
                callback.onResult(true, oaid);
            }
            return;
        }

        synchronized (OaidFetcher.class) {
            //如果正在加载oaid，直接回调失败
            if (inProgress) {
                if (callback != null) {
                    callback.onResult(false, oaid);
                }
                return;
            }

            //设置正在加载的标志位
            inProgress = true;
        }

        //加载oaid
        new OaidFetcher(new Callback() {
            @Override
            public void onResult(boolean success, String oaid) {
                boolean isSuccess = false;
                try {
                    // An empty id counts as failure, so the cache is reset to "" and a later fetch
                    // will try again.
                    isSuccess = success && !TextUtils.isEmpty(oaid);
                } catch (Throwable ignore) {
                }
                setOaid(isSuccess ? oaid : "");
                synchronized (OaidFetcher.class) {
                    inProgress = false;
                }

                if (callback != null) {
                    // The caller gets the raw success flag and value, even when the cache was not
                    // filled.
                    callback.onResult(success, oaid);
                }
            }
        }).initSdk();
    }

    public static String setOaid(String value) {
        oaid = value;
        return value;
    }

    public static String getOaid() {
        if (!isEmpty(oaid)) {
            return oaid;
        }

        //最多再尝试两次补救
        if (retryCount < 2) {
            retryCount++;
            fetch(null);

            //如果此时还是没有获取到，则强制等待一下
            if (isEmpty(oaid)) {
                // Waits at most 200 ms on the class monitor, then returns whatever is cached,
                // which may still be empty.
                synchronized (OaidFetcher.class) {
                    try {
                        OaidFetcher.class.wait(200);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        return oaid;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public OaidFetcher(Callback callback) {
        this.callback = callback;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void OnSupport(boolean isSupported, IdSupplier idSupplier) {
        // Cancels the pending timeout so it does not post a second result; complete would ignore
        // one anyway.
        handler.removeCallbacksAndMessages(null);

        boolean success = true;
        String oaid = "";
        if (isSupported) {
            if (idSupplier != null) {
                try {
                    oaid = idSupplier.getOAID();
                } catch (Exception ignore) {
                    success = false;
                }
            } else {
                success = false;
            }
        } else {
            // "N/A" is what gets passed on when the device reports no support, and the wrapper
            // still treats it as failure because success is false.
            oaid = "N/A";
            success = false;
        }

        //上报结果信息
        EventReporter.reportWithText("O_S", String.valueOf(isSupported), String.valueOf((SystemClock.elapsedRealtime() - startTime)));

        complete(success, oaid);
    }

    public final void initSdk() {
        //两秒执行超时，执行回调
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliver(OaidFetcher.this, false, "N/A");
            }
        }, 2000);

        int failCode = 1008610;
        startTime = SystemClock.elapsedRealtime();
        try {
            // If InitSdk throws, failCode keeps its starting value, which is one of the rejected
            // codes, so the lookup ends at once with a failure. The Huawei query is skipped in
            // that case because it comes after InitSdk.
            failCode = MdidSdkHelper.InitSdk(SdkFacade.getContext(), false, this);
            fetchAdvertisingId();
        } catch (Throwable ignore) {
        }

        boolean canInit = failCode != 1008610 && failCode != 1008612 && failCode != 1008611
                && failCode != 1008613 && failCode != 1008615;
        if (failCode == 1008615) {
            Log.e("miit", "Reflection call failed!Please call JLibrary.InitEntry(base)");
        }

        EventReporter.report("I_S", String.valueOf(failCode));

        if (!canInit) {
            handler.removeCallbacksAndMessages(null);
            complete(false, "N/A");
        }
    }

    public final void fetchAdvertisingId() {
        if (AdPrefs.isHuaweiDevice()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info info =
                                AdvertisingIdClient.getAdvertisingIdInfo(SdkFacade.getContext());
                        if (info != null) {
                            handler.removeCallbacksAndMessages(null);
                            // A non-null Huawei result is delivered unless the SDK callback or the
                            // timeout got there first; complete settles the race.
                            deliver(OaidFetcher.this, true, info.getId());
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    public final void complete(boolean success, String oaid) {
        synchronized (this) {
            if (notified) {
                return;
            }
            notified = true;
        }

        callback.onResult(success, oaid);
    }

    // ─── helpers ──────────────────────────────────────────────

    public static void deliver(OaidFetcher fetcher, boolean success, String oaid) {
        fetcher.complete(success, oaid);
    }

    public static Handler getHandler(OaidFetcher fetcher) {
        return fetcher.handler;
    }

    // ─── inner types ──────────────────────────────────────────

    public interface Callback {
        void onResult(boolean success, String oaid);
    }
}
