/*
 * Turns trigger names into immediate or delayed report messages on a private handler thread.
 * Broadcasts and direct calls both end in schedule, which posts a runnable to that thread. The
 * runnable picks a message code, clears older pending messages of the same kind and queues a new
 * one. MessageHandler then turns each code into EventManager.submitTask with a force flag.
 * Receiver callbacks, schedule runnables and messages all run on that one looper, so lastEventTime
 * and connectivityCount are only touched from that thread.
 */
package app.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import app.core.SdkFacade;
import app.core3.PrefStore;
import app.network.NetworkUtils;

/**
 * 上报调度器
 */
public class ReportScheduler extends BroadcastReceiver {

    public HandlerThread thread;
    public MessageHandler handler;
    /**
     * 上次触发事件的时间
     */
    public long lastEventTime = 0L;

    /**
     * Stays -1 until the first connectivity broadcast arrives; after that it counts the broadcasts
     * that report a connection.
     */
    public int connectivityCount = -1;

    public ReportScheduler() {

        thread = new HandlerThread("");
        thread.start();
        handler = new MessageHandler(thread.getLooper());
        handler.sendEmptyMessageDelayed(6, 20 * DateUtils.SECOND_IN_MILLIS);
        // Queues the initial trigger before the receiver is registered, so it runs ahead of any
        // broadcast-driven trigger.
        this.schedule("init_start_bn");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Actions.connectivityAction);
        filter.addAction("");
        filter.addAction("");
        // Broadcasts are delivered on the scheduler's own thread rather than the main thread.
        Handler h = new Handler(thread.getLooper());
        Context context = SdkFacade.getContext();
        // Android 13+ takes the export flag (required from 14 with target 34); older ones have none.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, null, h, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter, null, h);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        String trigger;
        if (action.equals("")) {
            trigger = "custom_bn";
        } else {
            trigger = null;
            // 网络连接或APP启动时间类型
            if (action.equals(Actions.connectivityAction)) {
                boolean connected = NetworkUtils.isNetworkConnected(context);
                if (this.connectivityCount == -1) {
                    this.connectivityCount = 0;
                }
                if (!connected) {
                    return;
                }
                this.connectivityCount++;
                // The 2nd to 4th connected broadcasts clear the throttle, so they always schedule.
                // The 1st, and the 5th onward, must wait 30 seconds after the last event.
                if (connectivityCount > 1 && connectivityCount < 5) {
                    // 重置lastEventTime，允许网络变更时触发async任务
                    this.lastEventTime = 0;
                }
                trigger = "net_connectivity_bn";
            }
            if (action.equals("")) {
                handler.pending = true;
                trigger = "main_activity_start_bn";
            }
            if (trigger == null) {
                return;
            }
            long delta = System.currentTimeMillis() - lastEventTime;
            // Allows one broadcast trigger per 30 seconds; a negative delta, after the clock moves
            // back, is let through and restarts the window. The runnable in schedule also stamps
            // lastEventTime, so directly scheduled triggers count toward this window.
            if (delta < 0 || delta >= DateUtils.MINUTE_IN_MILLIS * 0.5) {// half minute
                lastEventTime = System.currentTimeMillis();
            } else {
                return;
            }
        }
        schedule(trigger);
    }

    /**
     * Can be called from any thread, because it only posts; all decisions happen later on the
     * handler thread.
     */
    public void schedule(final String action) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                lastEventTime = System.currentTimeMillis();
                // For the initial trigger without auto-tracking, any pending start or retry
                // message is replaced by a start report at the front of the queue, unforced
                // because arg1 is 21. With auto-tracking nothing is queued, and lastEventTime goes
                // back to 0 so the next broadcast is not throttled.
                if ("init_start_bn".equals(action)) {
                    // 是否为自动追踪事件？
                    if (!SdkFacade.isAutoTracking()) {
                        handler.removeMessages(1);
                        handler.removeMessages(2);
                        Message msg = handler.obtainMessage(1, 21, 0, "start");
                        handler.sendMessageAtFrontOfQueue(msg);
                    } else {
                        // 重置lastEventTime，允许自动追踪事件触发async任务
                        lastEventTime = 0L;
                    }
                } else if (!"referrer_api_bn".equals(action) && !"referrer_bn".equals(action)) {
                    if ("custom_bn".equals(action)) {
                        // Status 2 blocks custom reports outright. Otherwise a pending retry is
                        // cancelled, and a new custom report is queued only if none is already
                        // pending.
                        long flag = PrefStore.getInt("nrf_act_custom_sta", 0L);
                        if (flag == 2) {// 2表示应屏蔽自定义事件上报
                            return;
                        }
                        handler.removeMessages(2);
                        if (handler.hasMessages(8)) {// 间隔内不重复上报
                            return;
                        }
                        Message m = handler.obtainMessage(8, 20, 0, "custom");
                        handler.sendMessage(m);
                    } else if ("shumeng_poll_bn".equals(action)) {
                        // Poll and referrer triggers replace any pending retry and any pending
                        // message with their own code, then report forced (arg1 20).
                        handler.removeMessages(2);
                        handler.removeMessages(4);
                        // 4 - 0x14
                        Message m = handler.obtainMessage(4, 20, 0, "shumeng");
                        handler.sendMessage(m);
                    } else if ("adid_poll_bn".equals(action)) {
                        handler.removeMessages(2);
                        handler.removeMessages(9);
                        // 9 - 0x14
                        Message m = handler.obtainMessage(9, 20, 0, "adid");
                        handler.sendMessage(m);
                    } else {
                        // Only the main action reaches the device report below. Connectivity,
                        // activity-start and registration triggers take the custom or retry path,
                        // and any other name is ignored.
                        if (!Actions.mainAction.equals(action)) {
                            if (!"net_connectivity_bn".equals(action)
                                    && !"main_activity_start_bn".equals(action)
                                    && !"reg_success".equals(action)) {
                                return;
                            } else {
                                long prefVal = PrefStore.getInt("nrf_act_custom_sta", 0L);
                                // With custom status 1, these triggers become a custom report 150
                                // ms later, unless one is already queued.
                                if (prefVal == 1 && !handler.hasMessages(8)) {
                                    Message m = handler.obtainMessage(8, 20, 0, "custom");
                                    handler.sendMessageDelayed(m, 150);
                                    return;
                                }
                                // Sets retry strength: 20 (forced) when the stored value is
                                // positive, 21 (unforced) otherwise, or no retry at all under
                                // auto-tracking; e.g. a stored 0 without auto-tracking gives 21.
                                int retryArg = 21;
                                if (PrefStore.getInt("", 0L) > 0) {
                                    retryArg = 20;
                                } else {
                                    if (SdkFacade.isAutoTracking()) {
                                        retryArg = 0;
                                    }
                                }
                                if (retryArg == 0) {
                                    return;
                                }
                                handler.removeMessages(2);
                                Message m = handler.obtainMessage(2, retryArg, 0, "retry");
                                // Replacing the pending retry and delaying by 1 second collapses a
                                // burst of triggers into one report.
                                handler.sendMessageDelayed(m, 1000L);
                                return;
                            }
                        }
                        handler.removeMessages(2);
                        handler.removeMessages(5);
                        // 5 - 0x14
                        Message m = handler.obtainMessage(5, 20, 0, "device");
                        handler.sendMessage(m);
                    }
                } else {
                    handler.removeMessages(2);
                    handler.removeMessages(3);
                    // 3 - 0x14
                    Message m = handler.obtainMessage(3, 20, 0, "referrer");
                    handler.sendMessage(m);
                }
            }
        };
        handler.post(r);
    }

    public static class MessageHandler extends Handler {
        public boolean pending;

        public MessageHandler(Looper looper) {
            super(looper);
            this.pending = false;
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // Only these codes produce reports; other codes, such as the 6 sent at construction,
            // do nothing. An arg1 of 20 means forced and any other value unforced, and obj is the
            // report name passed to submitTask.
            if (what == 1 || what == 2 || what == 3 || what == 4 || what == 5 || what == 8 || what == 9) {
                boolean force = true;
                if (msg.arg1 != 20) {
                    force = false;
                }
                EventManager.getInstance().submitTask((String) msg.obj, force);
            }
        }

    }

}
