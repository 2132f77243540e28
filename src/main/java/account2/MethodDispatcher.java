package account2;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Routes one method call by name when Task.BACKGROUND_EXECUTOR runs it.
 */
public final class MethodDispatcher implements Callable<Object> {
    public final Map<String, ? extends Object> arguments;
    public final String method;
    public final AccountPlugin2 plugin;

    public MethodDispatcher(String method, AccountPlugin2 accountPlugin2, final Map<String, ? extends Object> map) {
        this.method = method;
        this.plugin = accountPlugin2;
        this.arguments = map;
    }

    @Override
    public final Object call() {
        // Stream methods return the registered channel name, and isLogin returns a Boolean.
        // Unknown names return null. The arguments are passed on unchanged and may be null.
        switch (this.method) {
            case "anonymousLogin":
                return AccountPlugin2.access$registerAnonymousLogin(this.plugin, this.arguments);
            case "phoneLoginVerifyCode":
                return AccountPlugin2.access$registerPhoneLoginVerifyCode(this.plugin, this.arguments);
            case "destroyUser":
                return AccountPlugin2.access$registerDestroyUser(this.plugin, this.arguments);
            case "quickLogin":
                return AccountPlugin2.access$registerQuickLogin(this.plugin, this.arguments);
            case "isLogin":
                return AccountPlugin2.access$isLogin(this.plugin);
            case "phoneLoginGetVerifyCode":
                return AccountPlugin2.access$registerPhoneLoginGetVerifyCode(this.plugin, this.arguments);
            case "wechatLogin":
                return AccountPlugin2.access$registerWechatLogin(this.plugin, this.arguments);
            case "logout":
                return AccountPlugin2.access$registerLogout(this.plugin, this.arguments);
            default:
                break;
        }
        return null;
    }
}
