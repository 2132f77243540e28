/*
 * Looks for signs of a hooking framework in three ways: whether a class named by an encoded key
 * loads in the system class loader, whether a supplied throwable's stack holds an encoded marker
 * or lacks ZygoteInit as its bottom frame, and whether the process memory map lists a matching .so
 * or .jar. isXposedActive reports true when any check does.
 */
package app.security;

import android.os.Process;

import app.device.BitSwapper;
import app.keys.StringKeys;
import app.sysprop.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class XposedDetector {
    /**
     * Its stack trace is the one inspected, so the result depends on where the caller created it.
     */
    public final Throwable throwable;

    public XposedDetector(Throwable throwable) {
        this.throwable = throwable;
    }

    /**
     * In the catch, only ClassNotFoundException gives false; any other exception counts as
     * present.
     */
    public final boolean hasXposedClass() {
        try {
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            String string = BitSwapper.decodeToString(StringKeys.hookClass);
            classLoader.loadClass(string);
        } catch (Exception e) {
            if (e instanceof ClassNotFoundException) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false only when no frame holds the decoded marker and ZygoteInit is the very last
     * frame: a trace ending in ZygoteInit.main gives false, while one with frames below ZygoteInit
     * gives true. A null throwable is caught, leaves every flag false and yields true.
     */
    public final boolean hasXposedStackTrace() {
        boolean res = true;
        boolean flagZygote = false;
        boolean zygoteIsLastPlace = false;
        boolean flag = false;
        try {
            StackTraceElement[] stackElements = throwable.getStackTrace();
            if (stackElements != null) {
                for (int i = 0, size = stackElements.length; i < size; i++) {
                    StackTraceElement temp = stackElements[i];
                    String killerClassName = temp.toString();
                    if (killerClassName
                            .contains(BitSwapper.decodeToString(StringKeys.hookMarker))) {
                        LogUtils.logInfo("contains xpose");
                        flag = true;
                    }
                    if (killerClassName
                            .contains("com.android.internal.os.ZygoteInit")) {
                        flagZygote = true;
                        if (stackElements.length - 1 == i) {
                            zygoteIsLastPlace = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.logInfo("flag =" + (flag ? 1 : 0) + "，hasZygote=" + flagZygote + "," + "bottomStackIsZygote=" + zygoteIsLastPlace);

        if (!flag) {
            if (flagZygote && zygoteIsLastPlace) {
                res = false;
            }
        }
        return res;
    }

    public boolean hasXposedMapsEntry() {
        Set<String> libraries = new HashSet<>();
        // Keeps lines ending in .so or .jar that contain "xpose" in any case; Locale.ROOT keeps
        // the lowercasing independent of the device locale, and a read error leaves the set empty,
        // giving false.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + Process.myPid() + "/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.endsWith(".so") || line.endsWith(".jar")) {
                    if (line.toLowerCase(Locale.ROOT).contains("xpose")) {
                        libraries.add(line);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !libraries.isEmpty();
    }

    public boolean isXposedActive() {
        // Short-circuits in order, so the stack and maps checks run only when the earlier ones
        // return false.
        return (hasXposedClass() || hasXposedStackTrace() || hasXposedMapsEntry());
    }
}
