/*
 * Decides whether the app runs inside a cloned or virtualized environment by combining four
 * checks, any one of which is enough. They look for configured marker strings in the files
 * directory path and the memory map, at the process uid, and at the class of the binder returned
 * for the phone service. Each check swallows its own errors and answers false on failure.
 */
package app.security;

import android.content.Context;
import android.os.Process;

import app.sysprop.AppConfig;
import app.sysprop.LogUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;

public class VirtualEnvDetector {

    public final boolean isBinderHooked() {
        try {
            Class<?> servicemanager = Class.forName("android.os.ServiceManager");
            Method getService = servicemanager.getMethod("getService", new Class[]{String.class});
            // ServiceManager is a hidden platform class reached by reflection; a normal process
            // gets a BinderProxy back, so any other class counts as hooked.
            Object retval = getService.invoke(servicemanager.newInstance(), new Object[]{"phone"});
            String name = retval.getClass().getName();
            if (!"android.os.BinderProxy".equals(name)) {
                LogUtils.logWarn("android.os.BinderProxy !=" + name);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final boolean hasVirtualPathMarker(Context context) {
        try {
            String path = context.getFilesDir().getPath();
            for (String marker : AppConfig.virtualMarkers) {
                if (path.contains(marker)) {
                    LogUtils.logWarn("contains virtual Pkg");
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final boolean isDualAppUid() {
        try {
            int uid = Process.myUid();
            // An Android uid is userId * 100000 + appId, so a non-zero quotient means a secondary
            // user; uid 1010123 gives user 10.
            if (uid / 100000 != 0) {
                LogUtils.logWarn("system dual app");
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final boolean hasPackageInMaps() {
        boolean isOk = false;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            // The labeled break stops reading at the first line containing any marker.
            outer:
            while ((line = br.readLine()) != null) {
                String[] allPackageName = AppConfig.virtualMarkers;
                for (String pkgName : allPackageName) {
                    if (line.contains(pkgName)) {
                        isOk = true;
                        LogUtils.logWarn("contains pkg=" + pkgName);
                        break outer;
                    }
                }
            }
        } catch (Exception e) {
            isOk = false;
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
            }
        }
        return isOk;
    }

    public boolean isVirtual(Context context) {
        boolean res = false;
        // The checks short-circuit in this order, so later ones run only when earlier ones find
        // nothing.
        if (hasVirtualPathMarker(context) ||
                isDualAppUid() ||
                hasPackageInMaps() ||
                isBinderHooked()) {
            res = true;
        }
        LogUtils.logWarn("isVirtual = " + res);
        return res;
    }
}
