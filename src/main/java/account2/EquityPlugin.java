/*
 * Entry point for the equity actions called from Flutter. onMethodCall runs dispatch on a
 * background executor. Both redeemCode and checkEquity build a fresh StreamHandler, open an
 * EventChannel on the stored messenger under a name built from the action and loginCode, and
 * return that name. Every channel and its handler stay in handlers until engine detach cancels
 * them. onAttachedToEngine must run before any call, because it is the only place messenger is
 * set.
 */
package account2;

import android.app.Activity;
import android.util.ArrayMap;
import plugin.ChannelCallHandler;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import kotlin.jvm.internal.Intrinsics;
import bolts.Task;

/**
 * Creates one EventChannel per call and keeps each one with its handler, so detaching from the
 * engine can cancel and unregister them all.
 */
public final class EquityPlugin implements ChannelCallHandler {

    /**
     * Set only on engine attach; every EventChannel built here is created with it.
     */
    public BinaryMessenger messenger;

    public Activity activity;

    /**
     * Keys are EventChannel objects and values their StreamHandler. The map is raw, so entries are
     * cast when read, and only onDetachedFromEngine removes them.
     */
    public final ArrayMap handlers = new ArrayMap();

    @Override
    public Task onMethodCall(final String method, final Map params) {
        final EquityPlugin self = this;
        // Dispatch runs on Task.BACKGROUND_EXECUTOR. The result is the channel name for Dart to listen on, or
        // null for an unknown method.
        return Task.call(new Callable() {
            @Override
            public Object call() throws Exception {
                return self.dispatch(method, params);
            }
        }, Task.BACKGROUND_EXECUTOR);
    }

    private String dispatch(String method, Map params) {
        // Intrinsics.areEqual compares safely with null, so a null method name falls through to
        // the null result.
        if (Intrinsics.areEqual(method, "redeemCode")) {
            return this.redeemCode(params);
        } else if (Intrinsics.areEqual(method, "checkEquity")) {
            return this.checkEquity(params);
        }
        return null;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.messenger = binding.getBinaryMessenger();
    }

    @Override
    public synchronized void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Synchronized like redeemCode and checkEquity, so no channel is added to the map while
        // this loop walks it.
        Set<Map.Entry> entries = handlers.entrySet();
        for (Map.Entry entry : entries) {
            StreamHandler handler = (StreamHandler) entry.getValue();
            // Cancel comes first so the handler drops its callback, then the channel's handler is
            // removed.
            handler.onCancel(null);
            ((EventChannel) entry.getKey()).setStreamHandler(null);
        }
        // Cleared after the loop rather than inside it, so the map is not changed while it is
        // being iterated.
        handlers.clear();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The activity is dropped during configuration changes and set again on reattach.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    /**
     * Synchronized because each call arrives on the background executor, and calls would otherwise
     * write to handlers at the same time.
     */
    public final synchronized String redeemCode(Map params) {
        Integer code = null;
        if (params != null) {
            Object i = params.get("loginCode");
            // Only an Integer is kept; any other type, such as a String, becomes null.
            code = (i instanceof Integer) ? (Integer) i : null;
        }

        // A new handler per call, so each channel keeps its own callback.
        RedeemEquityHandler handler = new RedeemEquityHandler();
        // Example: loginCode 7 gives ".../equity/redeemCode/7". A missing or non-Integer loginCode
        // gives a name ending in "null". Repeated codes build channels with the same name, and
        // each one is kept in handlers.
        String name = "plugins.flutter.io/pandora_account/equity/redeemCode/" + code;
        EventChannel channel = new EventChannel(messenger, name);
        channel.setStreamHandler(handler);
        handlers.put(channel, handler);
        return name;
    }

    public final synchronized String checkEquity(Map params) {
        Integer code = null;
        if (params != null) {
            Object i = params.get("loginCode");
            code = (i instanceof Integer) ? (Integer) i : null;
        }

        // checkEquity is served by CheckEquityHandler, which runs the status query. Names follow
        // the same rule as redeemCode.
        CheckEquityHandler handler = new CheckEquityHandler();
        String name = "plugins.flutter.io/pandora_account/equity/checkEquity/" + code;
        EventChannel channel = new EventChannel(messenger, name);
        channel.setStreamHandler(handler);
        handlers.put(channel, handler);
        return name;
    }
}
