/*
 * Builds the Bundles passed on as analytics events. Each factory sets an "action_s" value and
 * copies its arguments into fixed keys, turning numbers into strings where the key ends in "_s";
 * keys ending in "_l" hold numbers. Nothing is sent here, because callers pass the bundle on.
 */
package app.download;

import android.os.Bundle;

import app.device.RomDetector;

public abstract class StatsBundles {

   public static Bundle imageLoadEvent(long requestId, String text, int errorCode) {
      Bundle bundle = new Bundle();
      bundle.putString("id_s", String.valueOf(requestId));
      bundle.putString("action_s", "image_load");
      bundle.putString("result_code_s", String.valueOf(errorCode));
      bundle.putString("text_s", text);
      return bundle;
   }

   public static Bundle showEvent(long id, String fromSource, String type) {
      Bundle bundle = new Bundle();
      bundle.putString("id_s", String.valueOf(id));
      bundle.putString("action_s", "show");
      bundle.putString("from_source_s", fromSource);
      bundle.putString("type_s", type);
      return bundle;
   }

   public static Bundle endEvent(long taskId, String type, String fromSource, String packageName, int versionCode, String reason) {
      Bundle bundle = new Bundle();
      bundle.putString("action_s", "end");
      bundle.putString("type_s", type);
      bundle.putString("from_source_s", fromSource);
      bundle.putString("id_s", String.valueOf(taskId));
      // packageName is stored under "ref_url_s" and versionCode under "result_code_s", so in end
      // events those keys do not carry a URL or a result code.
      bundle.putString("ref_url_s", packageName);
      bundle.putString("result_code_s", String.valueOf(versionCode));
      bundle.putString("reason_s", reason);
      return bundle;
   }

   public static Bundle startEvent(long taskId, String type, String fromSource, String path, int versionCode, String packageName, String refUrl) {
      Bundle bundle = new Bundle();
      bundle.putString("action_s", "start");
      bundle.putString("type_s", type);
      bundle.putString("from_source_s", fromSource);
      bundle.putString("id_s", String.valueOf(taskId));
      // Unlike endEvent, here "ref_url_s" carries the real refUrl, and the package name has its
      // own key.
      bundle.putString("ref_url_s", refUrl);
      bundle.putString("download_location_s", path);
      bundle.putString("version_code_s", String.valueOf(versionCode));
      bundle.putString("package_name_s", packageName);
      return bundle;
   }

   public static Bundle clickEvent(long id, String fromSource, String toDestination, String type, String trigger, int resultCode, String text, int versionCode, String packageName, int installType) {
      Bundle bundle = new Bundle();
      bundle.putString("id_s", String.valueOf(id));
      bundle.putString("action_s", "click");
      bundle.putString("from_source_s", fromSource);
      bundle.putString("type_s", type);
      bundle.putString("to_destination_s", toDestination);
      bundle.putString("trigger_s", trigger);
      bundle.putString("result_code_s", String.valueOf(resultCode));
      bundle.putString("text_s", text);
      bundle.putString("version_code_s", String.valueOf(versionCode));
      bundle.putString("package_name_s", packageName);
      // Every int, installType included, is stored as a string.
      bundle.putString("install_type_s", String.valueOf(installType));
      return bundle;
   }

   /**
    * take is stored with putLong, but the counts use putInt although their keys end in "_l", so a
    * reader must fetch them as ints rather than longs.
    */
   public static Bundle endDownloadEvent(String type, int resultCode, long take, int apkCount, boolean canUpdate, int fileCount) {
      Bundle bundle = new Bundle();
      bundle.putString("action_s", "end");
      bundle.putString("type_s", type);
      bundle.putString("result_code_s", String.valueOf(resultCode));
      bundle.putLong("take_l", take);
      bundle.putInt("apk_count_l", apkCount);
      bundle.putInt("file_count_l", fileCount);
      // The boolean is stored as 1 or 0.
      bundle.putInt("can_updated_l", canUpdate ? 1 : 0);
      return bundle;
   }

   public static Bundle actionEvent(String action, String value) {
      Bundle bundle = new Bundle();
      bundle.putString("action_s", action);
      bundle.putString("package_name_s", value);
      return bundle;
   }

   public static Bundle initEvent(String action, String channel, String installSource, long lastVersionCode, int thisVersionCode, String packageName) {
      Bundle bundle = new Bundle();
      bundle.putString("action_s", action);
      bundle.putString("default_apk_channel_s", channel);
      bundle.putString("install_source_s", installSource);
      bundle.putLong("last_version_code_l", lastVersionCode);
      // The int thisVersionCode is widened to a long, matching last_version_code_l.
      bundle.putLong("cur_version_code_l", thisVersionCode);
      bundle.putString("package_name_s", packageName);
      // Also adds the detected ROM's version, which comes from the device, not from the arguments.
      bundle.putString("rom_vc_s", RomDetector.detectRom().version);
      return bundle;
   }

   /**
    * Uses the same keys as imageLoadEvent, so the two events differ only by their "action_s"
    * value.
    */
   public static Bundle imagePreloadEvent(long requestId, String url, int code) {
      Bundle bundle = new Bundle();
      bundle.putString("id_s", String.valueOf(requestId));
      bundle.putString("action_s", "image_preload");
      bundle.putString("result_code_s", String.valueOf(code));
      bundle.putString("text_s", url);
      return bundle;
   }
}
