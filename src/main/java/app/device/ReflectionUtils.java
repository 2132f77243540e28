/*
 * Looks up and calls declared methods by class and method name. Class.forName and
 * Class.getDeclaredMethod are reached through Method objects resolved once in the static block,
 * not called directly. If any of these fails to resolve, isAvailable is false, and findMethod and
 * invokeMethod return null.
 */
package app.device;

import java.lang.reflect.Method;

public abstract class ReflectionUtils {
    public static Method forNameMethod = null;
    public static Method getDeclaredMethodMethod = null;
    public static Method getDeclaredFieldMethod = null;
    static {
        try {
            forNameMethod = Class.class.getDeclaredMethod("forName", String.class);
            getDeclaredMethodMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
            getDeclaredFieldMethod = Class.class.getDeclaredMethod("getDeclaredField", String.class);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static boolean isAvailable() {
        if (forNameMethod == null || getDeclaredMethodMethod == null || getDeclaredFieldMethod == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the helpers are unavailable or the class or method is not found.
     * setAccessible allows non-public methods to be invoked later.
     */
    public static Method findMethod(String class_name, String method_name, Class[] type_array) {
        Method method = null;
        if (isAvailable()) {
            try {
                Class clazz = (Class) forNameMethod.invoke(null, new Object[]{class_name});
                method = (Method) getDeclaredMethodMethod.invoke(clazz, new Object[]{method_name, type_array});
                method.setAccessible(true);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        return method;
    }

    /**
     * Pass null as this_obj for static methods. A failure and a method that returns null both give
     * null, so callers cannot tell them apart.
     */
    public static Object invokeMethod(Object this_obj, String class_name, String method_name, Class[] type_array, Object... args) {
        Object object = null;
        try {
            Method method = findMethod(class_name, method_name, type_array);
            if (method != null) {
                object = method.invoke(this_obj, args);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return object;
    }
}
