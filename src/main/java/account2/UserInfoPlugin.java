/*
 * Plugin handler for account data; its method calls are dispatched by name on a background
 * executor. getAccount and getCookie return their value directly. getUserInfo, updateUserInfo and
 * uploadUserAvatar each create an EventChannel, bind a new stream handler to it and return the
 * channel name so Dart can listen for the outcome. Every channel created is kept until the plugin
 * detaches from the engine, when each handler is cancelled and unbound. The messenger is set in
 * onAttachedToEngine, which must happen before any register call.
 */
package account2;

import android.content.Context;
import android.util.ArrayMap;

import account.AccountManager;
import app.account.CookieCodec;
import app.core.SdkFacade;
import app.profile.Account;
import pandora.account.AccountMapper;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import plugin.ChannelCallHandler;
import bolts.Task;

import java.util.Map;

/**
 * Flutter plugin for user data. getAccount and getCookie answer directly. getUserInfo,
 * updateUserInfo and uploadUserAvatar open per-request event channels named after loginCode, as
 * LoginPlugin does.
 */
public final class UserInfoPlugin implements ChannelCallHandler {
    public BinaryMessenger messenger;
    /**
     * Maps each open channel to its handler so detach can cancel and unbind them. Entries are only
     * ever removed, all at once, in onDetachedFromEngine.
     */
    public final ArrayMap<EventChannel, EventChannel.StreamHandler> channels = new ArrayMap<>();

    @Override
    public Task onMethodCall(String method, final Map<String, ? extends Object> map) {
        // The dispatch runs on Task.BACKGROUND_EXECUTOR, not the calling thread.
        return Task.call(() -> dispatch(method, this, map), Task.BACKGROUND_EXECUTOR);
    }

    /**
     * An unknown name returns null, which becomes the task's result.
     */
    public static final Object dispatch(String method, UserInfoPlugin userInfoPlugin, Map map) {
        switch (method) {
            case "uploadUserAvatar":
                return userInfoPlugin.registerUploadUserAvatar(map);
            case "getAccount":
                return userInfoPlugin.queryAccount();
            case "getCookie":
                return userInfoPlugin.queryCookie(map);
            case "updateUserInfo":
                return userInfoPlugin.registerUpdateUserInfo(map);
            case "getUserInfo":
                return userInfoPlugin.registerGetUserInfo(map);
            default:
                break;
        }
        return null;
    }

    public final Map<String, Object> queryAccount() {
        // Returns null when no account is stored; otherwise returns the same map form that the
        // login listeners send.
        Account accountQueryAccount = AccountManager.queryAccount(SdkFacade.getContext());
        if (accountQueryAccount == null) {
            return null;
        }
        return AccountMapper.toAccountMap(accountQueryAccount, null, 1, null);
    }

    public final String queryCookie(final Map<String, ?> map) {
        // Every argument entry goes into the query string, which is built before the account
        // lookup.
        String queryString = AccountMapper.toQueryString(map);
        try {
            Context context = SdkFacade.getContext();
            Account account = AccountManager.queryAccount(context);
            if (account == null) {
                return null;
            }
            return CookieCodec.buildSignedCookie(context, account, queryString);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.messenger = binding.getBinaryMessenger();
    }

    @Override
    public synchronized void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        for (Map.Entry<EventChannel, EventChannel.StreamHandler> entry : this.channels.entrySet()) {
            entry.getValue().onCancel(null);
            entry.getKey().setStreamHandler(null);
        }
        this.channels.clear();
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    public final synchronized String registerGetUserInfo(Map<String, ?> map) {
        // A missing or non-Integer loginCode stays null, and the channel name then ends in the
        // text null. For loginCode 7 the name ends in getUserInfo/7. Repeating a code reuses the
        // name but adds another map entry.
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        AccountInfoHandler accountInfoHandler2 = new AccountInfoHandler();
        String channelName = "plugins.flutter.io/pandora_account/login/getUserInfo/" + loginCode;
        // The handler is bound before the name is returned, so it is in place when Dart starts
        // listening.
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(accountInfoHandler2);
        channels.put(channel, accountInfoHandler2);
        return channelName;
    }

    public final synchronized String registerUpdateUserInfo(Map<String, ?> map) {
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        UpdateProfileHandler updateProfileHandler2 = new UpdateProfileHandler();
        // Uses the same naming and binding as registerGetUserInfo, under the updateUserInfo path.
        String channelName = "plugins.flutter.io/pandora_account/login/updateUserInfo/" + loginCode;
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(updateProfileHandler2);
        channels.put(channel, updateProfileHandler2);
        return channelName;
    }

    public final synchronized String registerUploadUserAvatar(Map<String, ?> map) {
        Object loginCodeValue = map != null ? map.get("loginCode") : null;
        Integer loginCode = loginCodeValue instanceof Integer ? (Integer) loginCodeValue : null;
        UploadAvatarHandler uploadAvatarHandler2 = new UploadAvatarHandler();
        // Uses the same naming and binding as registerGetUserInfo, under the uploadUserAvatar
        // path.
        String channelName = "plugins.flutter.io/pandora_account/login/uploadUserAvatar/" + loginCode;
        EventChannel channel = new EventChannel(this.messenger, channelName);
        channel.setStreamHandler(uploadAvatarHandler2);
        channels.put(channel, uploadAvatarHandler2);
        return channelName;
    }
}
