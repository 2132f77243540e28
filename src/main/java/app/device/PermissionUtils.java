/*
 * Checks a permission for this process's own pid and uid through Context.checkPermission and
 * returns the platform's int result.
 */
package app.device;

import android.content.Context;
import android.os.Process;

/**
 * Whether this process holds a permission (PackageManager.PERMISSION_GRANTED or _DENIED).
 */
public abstract class PermissionUtils {

    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
