package app.sysprop;

import java.lang.reflect.Method;

/**
 * Reads Android system properties by reflection on android.os.SystemProperties.get, with a single
 * shared instance held in InstanceHolder and returned by getInstance.
 */
public class SystemPropertyReader {

    public SystemPropertyReader() {
    }

    public abstract static class InstanceHolder {
        public static final SystemPropertyReader INSTANCE = new SystemPropertyReader();

        public static SystemPropertyReader get() {
            return INSTANCE;
        }
    }

    public static final SystemPropertyReader getInstance() {
        return InstanceHolder.get();
    }

    public String getProperty(String propertyName) {
        Object invoke = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", new Class<?>[]{String.class});
            // The target is a static method, so the receiver passed to invoke is null.
            invoke = getMethod.invoke(null, new Object[]{propertyName});
        } catch (Throwable ignored) {
        }
        // Any failure, such as the class not existing off Android, is swallowed and gives null;
        // otherwise the returned value is cast to String.
        return (invoke != null) ? (String) invoke : null;
    }
}
