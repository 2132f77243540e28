/*
 * Holds one Flutter method name, its argument map and the LoginPlugin that owns the handlers. When
 * call() runs, it picks the LoginPlugin helper that matches the name and returns that helper's
 * result. Eight names are handled, and all except isLogin pass the argument map on.
 */
package account2;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Routes one method call by name when Task.BACKGROUND_EXECUTOR runs it.
 */
public final class MethodDispatcher implements Callable<Object> {
    public final Map<String, ? extends Object> arguments;
    public final String method;
    public final LoginPlugin plugin;

    public MethodDispatcher(String method, LoginPlugin plugin, final Map<String, ? extends Object> map) {
        this.method = method;
        this.plugin = plugin;
        this.arguments = map;
    }

    @Override
    public final Object call() {
        // A string switch compares with equals, so a null method throws NullPointerException here.
        // A name that matches no case falls through and returns null.
        switch (this.method) {
            case "anonymousLogin":
                return LoginPlugin.access$registerAnonymousLogin(this.plugin, this.arguments);
            case "phoneLoginVerifyCode":
                return LoginPlugin.access$registerPhoneLoginVerifyCode(this.plugin, this.arguments);
            case "destroyUser":
                return LoginPlugin.access$registerDestroyUser(this.plugin, this.arguments);
            case "quickLogin":
                return LoginPlugin.access$registerQuickLogin(this.plugin, this.arguments);
            case "isLogin":
                return LoginPlugin.access$isLogin(this.plugin);
            case "phoneLoginGetVerifyCode":
                return LoginPlugin.access$registerPhoneLoginGetVerifyCode(this.plugin, this.arguments);
            case "wechatLogin":
                return LoginPlugin.access$registerWechatLogin(this.plugin, this.arguments);
            case "logout":
                return LoginPlugin.access$registerLogout(this.plugin, this.arguments);
            default:
                break;
        }
        return null;
    }
}
