/*
 * Runs account actions called from Flutter. onMethodCall hands the method name and arguments to
 * MethodDispatcher on a background executor, which calls a register method or isLogin. Every
 * register method follows the same steps: read an Integer loginCode, build or fetch a
 * StreamHandler, give it the current activity where it needs one, then open an EventChannel on
 * messenger and record it in channels. Engine attach must come before any call. The activity
 * callbacks keep activity current, and engine detach cancels and unhooks every recorded channel.
 */
package account2;

import android.app.Activity;
import android.util.ArrayMap;

import account.AccountManager;
import app.core.SdkFacade;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import plugin.ChannelCallHandler;
import bolts.Task;

import java.util.Map;

/**
 * Flutter plugin for account actions. Most calls open one event channel per request, named after
 * the action and the caller's loginCode, and return that name so the Dart side can listen on it.
 * Each opened channel is kept in channels so that detaching from the engine can cancel and unhook
 * it.
 */
public final class LoginPlugin implements ChannelCallHandler {
    /**
     * Null until onAttachedToEngine, and the register methods pass it straight to EventChannel.
     */
    public BinaryMessenger messenger;
    /**
     * Follows the activity binding: set on attach and reattach, and set back to null after either
     * kind of detach.
     */
    public Activity activity = null;
    /**
     * Each opened channel maps to its handler. Entries are removed only in onDetachedFromEngine,
     * so the map grows with every registration until then.
     */
    public final ArrayMap<EventChannel, EventChannel.StreamHandler> channels = new ArrayMap<>();

    /**
     * Static forwarders let MethodDispatcher reach the register methods through the plugin
     * instance it holds.
     */
    public static final String access$registerAnonymousLogin(LoginPlugin plugin, Map<String, ?> map) {
        return plugin.registerAnonymousLogin(map);
    }

    public static final String access$registerDestroyUser(LoginPlugin plugin, Map<String, ?> map) {
        return plugin.registerDestroyUser(map);
    }

    public static final boolean access$isLogin(LoginPlugin plugin) {
        return plugin.isLogin();
    }

    public static final String access$registerLogout(LoginPlugin plugin, Map<String, ?> map) {
        return plugin.registerLogout(map);
    }

    public static final String access$registerPhoneLoginGetVerifyCode(LoginPlugin plugin, Map<String, ?> map) {
        return plugin.registerPhoneLoginGetVerifyCode(map);
    }

    public static final String access$registerPhoneLoginVerifyCode(LoginPlugin plugin, Map<String, ?> map) {
        return plugin.registerPhoneLoginVerifyCode(map);
    }

    public static final String access$registerQuickLogin(LoginPlugin plugin, Map<String, ?> map) {
        return plugin.registerQuickLogin(map);
    }

    public static final String access$registerWechatLogin(LoginPlugin plugin, Map<String, ?> map) {
        return plugin.registerWechatLogin(map);
    }

    @Override
    public Task onMethodCall(String method, final Map<String, ? extends Object> map) {
        // The dispatch runs on Task.BACKGROUND_EXECUTOR rather than the calling thread. The task yields a
        // channel name, a Boolean for isLogin, or null for an unknown method.
        return Task.call(new MethodDispatcher(method, this, map), Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Synchronized on the plugin, like the other register methods and onDetachedFromEngine. Writes
     * to channels from separate background dispatches therefore do not overlap, and detach never
     * walks the map while an entry is being added.
     */
    public final synchronized String registerAnonymousLogin(Map<String, ?> map) {
        // loginCode is used only when it is an Integer. A null map, a missing key or another type
        // gives null, and the name then ends in "null". For example, 7 gives
        // ".../anonymousLogin/7" and a missing key gives ".../anonymousLogin/null". Repeating a
        // loginCode repeats the name.
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        // A new handler per channel, so its listener field belongs to this registration alone.
        AnonymousLoginHandler anonymousLoginHandler2 = new AnonymousLoginHandler();
        String channelName = "plugins.flutter.io/pandora_account/login/anonymousLogin/" + loginCode;
        // messenger is set only in onAttachedToEngine, so registration must come after attachment.
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(anonymousLoginHandler2);
        // Nothing runs yet. The handler starts work only when Dart listens on the returned name.
        channels.put(channel, anonymousLoginHandler2);
        return channelName;
    }

    /**
     * Same steps as registerAnonymousLogin, with a DestroyUserHandler. Listening on the returned
     * channel starts account deletion.
     */
    public final synchronized String registerDestroyUser(Map<String, ?> map) {
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        DestroyUserHandler destroyUserHandler = new DestroyUserHandler();
        String channelName = "plugins.flutter.io/pandora_account/login/destroyUser/" + loginCode;
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(destroyUserHandler);
        channels.put(channel, destroyUserHandler);
        return channelName;
    }

    /**
     * Not synchronized and opens no channel; it answers straight from AccountManager using the SDK
     * context.
     */
    public final boolean isLogin() {
        return AccountManager.isLoggedIn(SdkFacade.getContext());
    }

    /**
     * Same wiring as the other register methods, with a UserLogoutHandler behind the logout
     * channel.
     */
    public final synchronized String registerLogout(Map<String, ?> map) {
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        UserLogoutHandler logoutHandler2 = new UserLogoutHandler();
        String channelName = "plugins.flutter.io/pandora_account/login/logout/" + loginCode;
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(logoutHandler2);
        channels.put(channel, logoutHandler2);
        return channelName;
    }

    public final synchronized String registerPhoneLoginGetVerifyCode(Map<String, ?> map) {
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        // This handler is one shared instance whose state is static, so every
        // phoneLoginGetVerifyCode channel drives the same listener, activity and LoginHandler.
        PhoneLoginCodeHandler phoneLoginCodeHandler2 = PhoneLoginCodeHandler.INSTANCE;
        // The activity is captured at registration. If none is attached, it is null and onListen
        // later reports LOGIN_ERROR_ACTIVITY_NULL.
        phoneLoginCodeHandler2.setActivity(this.activity);
        String channelName = "plugins.flutter.io/pandora_account/login/phoneLoginGetVerifyCode/" + loginCode;
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(phoneLoginCodeHandler2);
        channels.put(channel, phoneLoginCodeHandler2);
        return channelName;
    }

    /**
     * Unlike the get-code step, this makes a fresh PhoneVerifyCodeHandler each time and gives it
     * no activity.
     */
    public final synchronized String registerPhoneLoginVerifyCode(Map<String, ?> map) {
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        PhoneVerifyCodeHandler phoneVerifyCodeHandler2 = new PhoneVerifyCodeHandler();
        String channelName = "plugins.flutter.io/pandora_account/login/phoneLoginVerifyCode/" + loginCode;
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(phoneVerifyCodeHandler2);
        channels.put(channel, phoneVerifyCodeHandler2);
        return channelName;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Until this runs, messenger is null and any register call would pass null to
        // EventChannel.
        this.messenger = binding.getBinaryMessenger();
    }

    @Override
    public synchronized void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Each handler is cancelled before being removed from its channel, so it drops its
        // listener state first. Clearing afterwards makes a later attach start with no channels.
        for (Map.Entry<EventChannel, EventChannel.StreamHandler> entry : channels.entrySet()) {
            entry.getValue().onCancel(null);
            entry.getKey().setStreamHandler(null);
        }
        channels.clear();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Register methods that need an activity read this field at the moment they register.
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // Between detach and reattach the activity is null. Quick, WeChat and phone-code
        // registrations made in that window hand null to their handlers.
        this.activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration-change detach clears the activity the same way a full detach does.
        this.activity = null;
    }

    public final synchronized String registerQuickLogin(Map<String, ?> map) {
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        // A new handler each time. Its activity lives in an AtomicReference that onCancel clears,
        // so a cancelled channel cannot reuse that activity.
        QuickLoginHandler quickLoginHandler2 = new QuickLoginHandler();
        // The activity is taken now, not when the stream is listened to.
        quickLoginHandler2.setActivity(this.activity);
        String channelName = "plugins.flutter.io/pandora_account/login/quickLogin/" + loginCode;
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(quickLoginHandler2);
        channels.put(channel, quickLoginHandler2);
        return channelName;
    }

    public final synchronized String registerWechatLogin(Map<String, ?> map) {
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        // WeChat login goes through LoginWithActivityHandler, which receives the activity the same
        // way quick login does.
        LoginWithActivityHandler loginWithActivityHandler2 = new LoginWithActivityHandler();
        loginWithActivityHandler2.setActivity(this.activity);
        String channelName = "plugins.flutter.io/pandora_account/login/wechatLogin/" + loginCode;
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(loginWithActivityHandler2);
        channels.put(channel, loginWithActivityHandler2);
        return channelName;
    }
}
