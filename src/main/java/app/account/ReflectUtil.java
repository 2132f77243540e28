/*
 * Looks up and calls public static methods by class and method name through reflection, either
 * with explicit parameter types or with types inferred from the arguments, mapping boxed
 * primitives back to their primitive classes.
 */
package app.account;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ReflectUtil {

    /**
     * Detects a boxed primitive by its public static TYPE field holding a primitive class; a null
     * o throws inside the try and gives false.
     */
    public static boolean isPrimitiveWrapper(Object o) {
        try {
            Field f = o.getClass().getField("TYPE");
            Class<?> cl = (Class<?>) f.get(null);
            return cl.isPrimitive();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Anything other than the eight wrappers keeps its runtime class.
     */
    public static Class primitiveTypeOf(Object o) {
        if (o instanceof Integer) {
            return int.class;
        } else if (o instanceof Float) {
            return float.class;
        } else if (o instanceof Double) {
            return double.class;
        } else if (o instanceof Long) {
            return long.class;
        } else if (o instanceof Short) {
            return short.class;
        } else if (o instanceof Boolean) {
            return boolean.class;
        } else if (o instanceof Byte) {
            return byte.class;
        } else if (o instanceof Character) {
            return char.class;
        } else {
            return o.getClass();
        }
    }

    public static Object invokeStatic(String className, String methodName,
                                      Class[] classes, Object... args) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> cl = Class.forName(className);
        // A null varargs array means a no-argument call, and classes is ignored.
        if (args == null) {
            Method m = cl.getMethod(methodName);
            return m.invoke(null);
        }

        Method m = cl.getMethod(methodName, classes);
        return m.invoke(null, args);
    }

    public static Object invokeStaticAuto(String className, String methodName,
                                          Object... args) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class<?> cl = Class.forName(className);
        if (args == null) {
            Method m = cl.getMethod(methodName);
            return m.invoke(null);
        }
        // Types come from runtime classes and getMethod needs an exact match, so an Integer
        // argument finds a method taking int but not Integer or Object, and a String finds String
        // but not CharSequence.
        Class[] classes = new Class[args.length];
        int i = 0;
        for (Object obj : args) {
            if (isPrimitiveWrapper(args[i])) {
                classes[i] = primitiveTypeOf(args[i]);
            } else {
                classes[i] = args[i].getClass();
            }
            i++;
        }
        Method m = cl.getMethod(methodName, classes);
        return m.invoke(null, args);
    }
}
