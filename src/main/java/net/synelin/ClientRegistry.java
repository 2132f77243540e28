/*
 * register is the entry point. Under a lock it checks the per-factory map, runs
 * CacheUtils.configureFactory, and then tries install. install uses reflection to find the session
 * context and its setPersistentCache method, and plugs in a dynamic proxy backed by SessionStore.
 * The map records every factory seen, including ones where nothing could be installed.
 */
package net.synelin;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Installs the TLS session store (SessionCache) on an SSLSocketFactory's client session context,
 * once per factory. Conscrypt factories (the Android runtime's, or org.conscrypt's) keep their
 * parameters in "sslParameters", whose client session context takes a persistent
 * SSLClientSessionCache; the installed store answers getSessionData from
 * SessionCache.getCachedBytes and keeps putSessionData through SessionCache.cacheSession.
 * Factories without that hook are left as they are.
 */
public abstract class ClientRegistry {

    /**
     * Both the platform-bundled and the standalone package names are accepted, since the parameter
     * type's name must match one of them exactly.
     */
    public static final String[] CACHE_TYPES = {
            "com.android.org.conscrypt.SSLClientSessionCache", "org.conscrypt.SSLClientSessionCache"};

    /** Factory -> the store installed on it (null when the factory had no hook). */
    public static final Map<SSLSocketFactory, Object> installed = new WeakHashMap<>();

    public static void register(SSLSocketFactory factory) {
        // A null factory is ignored, and nothing happens while CacheUtils.isDisabledRemotely
        // answers true.
        if (factory == null || CacheUtils.isDisabledRemotely()) {
            return;
        }
        synchronized (installed) {
            // A factory is handled only once; a stored null result also counts, so a failed
            // install is never retried.
            if (installed.containsKey(factory)) {
                return;
            }
            // Factory configuration runs before the store is installed, inside the same lock.
            CacheUtils.configureFactory(factory);
            installed.put(factory, install(factory));
        }
    }

    public static Object install(SSLSocketFactory factory) {
        Object context = clientSessionContext(factory);
        if (context == null) {
            return null;
        }
        // getMethods lists only public methods, including inherited ones; only a one-argument
        // setPersistentCache is considered.
        for (Method method : context.getClass().getMethods()) {
            if (!method.getName().equals("setPersistentCache") || method.getParameterTypes().length != 1) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            for (String name : CACHE_TYPES) {
                if (!type.getName().equals(name)) {
                    continue;
                }
                try {
                    // The proxy is created in the parameter type's own class loader so it is an
                    // instance of that exact interface and the invoke call accepts it.
                    Object store = Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new SessionStore());
                    method.invoke(context, store);
                    return store;
                } catch (Throwable e) {
                    // Any reflection failure gives up on this factory and leaves it unchanged.
                    return null;
                }
            }
        }
        return null;
    }

    public static Object clientSessionContext(SSLSocketFactory factory) {
        // getDeclaredField only sees a class's own fields, so the search climbs the superclass
        // chain until one declares sslParameters.
        for (Class<?> c = factory.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("sslParameters");
                field.setAccessible(true);
                Object parameters = field.get(factory);
                Method getter = parameters.getClass().getDeclaredMethod("getClientSessionContext");
                getter.setAccessible(true);
                // setAccessible is needed because both the field and the getter are not public.
                return getter.invoke(parameters);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Throwable e) {
                // Any failure other than a missing field stops the search for good rather than
                // trying superclasses.
                return null;
            }
        }
        return null;
    }

    /** SSLClientSessionCache over SessionCache. */
    public static class SessionStore implements InvocationHandler {

        /**
         * Looks up cached session bytes by host and port; the lookup itself lives in SessionCache.
         */
        public byte[] getSessionData(String host, int port) {
            return SessionCache.getCachedBytes(host, port);
        }

        public void putSessionData(SSLSession session, byte[] sessionData) {
            SessionCache.cacheSession(session, sessionData);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getSessionData":
                    // The port arrives boxed as an Integer and is unboxed for the call.
                    return getSessionData((String) args[0], (Integer) args[1]);
                case "putSessionData":
                    putSessionData((SSLSession) args[0], (byte[]) args[1]);
                    return null;
                case "hashCode":
                    // Object methods use proxy identity so the store behaves sensibly as a map key
                    // or in comparisons.
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "SessionStore";
                default:
                    return null;
            }
        }
    }
}
