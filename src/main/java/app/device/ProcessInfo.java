/*
 * Finds the current process name and caches it once it is known to be non-empty.
 */
package app.device;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.os.Process;
import android.text.TextUtils;

import app.core.SdkFacade;

import java.util.List;

public abstract class ProcessInfo {
    public static String processName;

    /**
     * Application.getProcessName is tried first. If it gives nothing, the method falls back to
     * ActivityManager's running process list. A null result is never cached, so later calls retry
     * the lookup.
     */
    public static String currentProcessName() {
        String name;
        if (!TextUtils.isEmpty(processName)) return processName;
        name = Application.getProcessName();
        if (!TextUtils.isEmpty(processName = name)) return processName;
        ActivityManager manager = (ActivityManager) SdkFacade.getContext().getSystemService("activity");
        if (manager == null) return null;
        int pid = Process.myPid();
        List<RunningAppProcessInfo> infos = manager.getRunningAppProcesses();
        if (infos == null) return null;
        // Only the first entry with this process id is considered.
        for (RunningAppProcessInfo info : infos) {
            if (pid == info.pid) {
                name = info.processName;
                if (!TextUtils.isEmpty(name)) {
                    return processName = name;
                }
                return null;
            }
        }
        return null;
    }

}
