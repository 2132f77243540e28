/*
 * Flutter plugin that listens on the method channel "plugins.flutter.io/pandora_account" and sends
 * each call to one of three handlers supplied by an account repository. It picks the handler by
 * the part of the method name before "#". Every activity and engine lifecycle callback is passed
 * on to all the handlers. A handler returns a bolts Task. When that task finishes, its outcome
 * goes back to the Flutter result on the UI thread, and a failure becomes the error code
 * "pandora_account_error".
 */
package pandora.account;

import android.util.ArrayMap;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import accounts.AccountRepository;
import plugin.ChannelCallHandler;
import accounts.DefaultAccountRepository;

import kotlin.jvm.internal.DefaultConstructorMarker;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.text.StringsKt;

import kotlin.Unit;

import bolts.Task;

/**
 * Entry point of account module.
 */
public final class AccountPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public static final Companion Companion = new Companion(null);

    /**
     * Set in setupChannel when the plugin attaches to the engine, and set back to null in
     * onDetachedFromEngine.
     */
    public MethodChannel channel;
    public BinaryMessenger messenger;

    public final AccountRepository accountRepository = new DefaultAccountRepository();
    /**
     * Filled once in the constructor; the keys are the method-name prefixes matched in
     * onMethodCall.
     */
    public final ArrayMap<String, ChannelCallHandler> handlers = new ArrayMap<>();

    public AccountPlugin() {
        handlers.put("Account_Login", accountRepository.getLoginHandler());
        handlers.put("Account_Equity", accountRepository.getEquityHandler());
        handlers.put("Account_Other", accountRepository.getOtherHandler());
    }

    /**
     * Called after the handler's task has finished; it posts replyResult to the UI thread and
     * returns the Task for that post.
     */
    public static final Task dispatchResult(MethodChannel.Result result, Task task) {
        return Task.call(() -> {
            return replyResult(task, result);
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * A faulted task is reported as an error carrying the throwable's message, or null if there is
     * none. Any other task, including a cancelled one, is reported as success with whatever
     * getResult returns, which may be null.
     */
    public static final Unit replyResult(Task task, MethodChannel.Result result) {
        if (task.isFaulted()) {
            Throwable throwable = task.getError();
            result.error("pandora_account_error", throwable != null ? throwable.getMessage() : null, null);
        } else {
            result.success(task.getResult());
        }

        return Unit.INSTANCE;
    }

    /**
     * Registers this plugin as the call handler before storing the messenger, so calls arrive here
     * as soon as the channel exists.
     */
    public final void setupChannel(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, "plugins.flutter.io/pandora_account");
        channel.setMethodCallHandler(this);
        this.messenger = messenger;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        // Passes the binding to every handler in the map's iteration order; the same loop shape is
        // used for each lifecycle callback below.
        Collection<ChannelCallHandler> values = handlers.values();
        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            ((ChannelCallHandler) iterator.next()).onAttachedToActivity(activityPluginBinding);
        }

    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
        // The channel is set up before the handlers are notified, so it already exists when they
        // receive the engine binding.
        setupChannel(messenger);
        Collection<ChannelCallHandler> values = handlers.values();
        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            ((ChannelCallHandler) iterator.next()).onAttachedToEngine(flutterPluginBinding);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        Collection<ChannelCallHandler> values = handlers.values();
        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            ((ChannelCallHandler) iterator.next()).onDetachedFromActivity();
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Collection<ChannelCallHandler> values = handlers.values();
        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            ((ChannelCallHandler) iterator.next()).onDetachedFromActivityForConfigChanges();
        }

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        // Unregisters the call handler, so the channel no longer delivers calls to a detached
        // plugin.
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        messenger = null;
        Collection<ChannelCallHandler> values = handlers.values();
        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            ((ChannelCallHandler) iterator.next()).onDetachedFromEngine(flutterPluginBinding);
        }
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // The method name has the form "<handler key>#<method>"
        String methodName = methodCall.method;
        // Splits on every "#", so "Account_Login#login" gives ["Account_Login", "login"], and for
        // "a#b#c" only "b" is used as the method.
        List parts = StringsKt.split(methodName, new String[]{"#"}, false, 0);

        // An unknown prefix gives a null handler, which leads to notImplemented below.
        ChannelCallHandler handler = handlers.get(parts.get(0));
        Task task = null;
        if (handler != null) {
            task = handler.onMethodCall((String) parts.get(1), (Map) methodCall.arguments());
        }

        // A handler that returns null for a method it does not serve is also answered with
        // notImplemented.
        if (task == null) {
            result.notImplemented();
        } else {
            // continueWith runs whether the task succeeded, failed or was cancelled, so the result
            // is always answered exactly once.
            task.continueWith((completedTask) -> {
                return dispatchResult(result, completedTask);
            });
        }

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Collection<ChannelCallHandler> values = handlers.values();
        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            ((ChannelCallHandler) iterator.next()).onReattachedToActivityForConfigChanges(binding);
        }

    }

    /**
     * Holds no state; the constructor taking DefaultConstructorMarker just delegates to the
     * no-argument one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
