/*
 * Decides from Build.BRAND whether the install-permission prompt is bypassed, and records installs
 * through InstallTracker so that their count can affect that decision.
 */
package app.download;

import android.content.Context;
import android.os.Build;

import java.util.HashSet;

import app.config.ActionConfig;

import tracking.InstallTracker;

public abstract class RomPolicy {

   public static final HashSet limitedBrands;
   public static final HashSet preferredBrands;

   static {
      limitedBrands = new HashSet();
      preferredBrands = new HashSet();
      limitedBrands.add("xiaomi");
      limitedBrands.add("redmi");
      limitedBrands.add("vivo");
      preferredBrands.add("realme");
      preferredBrands.add("oneplus");
   }

   public static void recordInstall(Context context, ActionConfig actionConfig) {
      InstallTracker.mark(context, actionConfig);
   }

   public static boolean isRestricted(Context context, ActionConfig actionConfig) {
      String brand = Build.BRAND;
      // Brands are compared in lower case. Because && binds tighter than ||, a brand in
      // preferredBrands is always restricted, while a brand in limitedBrands is restricted only
      // while InstallTracker counts 0 or 1 for the config, and from 2 onward it is not.
      return preferredBrands.contains(brand.toLowerCase()) || limitedBrands.contains(brand.toLowerCase()) && InstallTracker.getCount(context, actionConfig) < 2;
   }
}
