package app.device;

import android.content.Context;
import android.os.Process;

/** Permission checks for this process. */
public abstract class PermissionUtils {

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
