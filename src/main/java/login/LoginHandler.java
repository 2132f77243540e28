/*
 * Defines a login handler's contract and a factory that builds the handler for a numeric login
 * type. LoginFactory.create wraps the context, using an application-level holder for type 11 and
 * an Activity holder for every other type. It then passes the holder to createHandler, which
 * checks IoUtils.isAllowed before switching on the type.
 */
package login;

import android.content.Context;
import android.os.Bundle;

import app.account.IoUtils;

import app.error.CodedException;

import handlers.LoginType11Handler;
import handlers.LoginType12Handler;
import handlers.LoginType14Handler;
import handlers.LoginType15Handler;
import handlers.LoginType3Handler;
import handlers.LoginType7Handler;
import handlers.LoginType8Handler;
import handlers.LoginType9Handler;

public interface LoginHandler {

    void setCallback(LoginListener callback);

    void login(Bundle options, LoginListener callback);

    void handleCallback(String code, LoginListener listener);

    /**
     * 登录处理器工厂
     */
    abstract class LoginFactory {

        /**
         * 创建登录处理器
         *
         * @param context 上下文
         * @param type    登录类型
         * @return 登录处理器
         */
        public static LoginHandler create(Context context, int type) throws CodedException {
            // For any type other than 11 the context must be an Activity, or ActivityContext's
            // cast throws ClassCastException before the type is even checked.
            ContextProvider holder = type == 11 ? new ApplicationContext(context) : new ActivityContext(context);

            return createHandler(holder, type);
        }

        public static LoginHandler createHandler(ContextProvider holder, int type) throws CodedException {
            // A disallowed type throws CodedException carrying that type, before any handler is
            // built, so even unlisted types can raise it.
            if (!IoUtils.isAllowed(type)) {
                throw new CodedException(type, "not allow login");
            }
            LoginHandler result;

            switch (type) {
                case 3:
                    result = new LoginType3Handler(holder, type);
                    break;

                case 7:
                    result = new LoginType7Handler(holder, type);
                    break;

                case 8:
                    result = new LoginType8Handler(holder, type);
                    break;

                case 9:
                    result = new LoginType9Handler(holder, type);
                    break;

                case 11:
                    result = new LoginType11Handler(holder, type);
                    break;

                case 12:
                    result = new LoginType12Handler(holder, type);
                    break;

                case 14:
                    result = new LoginType14Handler(holder, type);
                    break;

                case 15:
                    result = new LoginType15Handler(holder, type);
                    break;

                // Unlisted types such as 4 or 10 return null instead of throwing, so callers must
                // check the result.
                default:
                    result = null;
                    break;
            }
            return result;
        }
    }
}
