/*
 * Pre-install checks that never block: isBlocked and canInstall ignore all their arguments and
 * return constant results, and Listener declares no methods.
 */
package app.download;

import android.content.Context;

/**
 * 安装前的检查。
 */
public abstract class InstallChecks {

   public interface Listener {
   }

   // 始终返回 false。
   public static boolean isBlocked(String packageName) {
      return false;
   }

   // 始终返回 true。
   public static boolean canInstall(Context context, String packageName, String apkPath, Listener dialogListener) {
      return true;
   }
}
