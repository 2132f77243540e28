/*
 * Identifies a vendor ROM by probing build properties in a fixed table order and caches the first
 * match in romInfo. Each table row names a primary property, a version property and a vendor. A
 * set primary property wins. Otherwise a set version property is used. If no row matches, a
 * RomInfo with default values is cached.
 */
package app.device;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RomDetector {
    // Each row: primary property, version property, vendor name.
    public static final String[][] PROPERTY_KEYS = new String[][]{{"ro.build.hw_emui_api_level", "ro.build.version.emui", ""}, {"ro.versions.huawei_sw_version", "ro.build.version.codename", ""}, {"", "", ""}, {"", "ro.build.version.codename", "lenovo"}, {"sys.lenovo.ideaui.version.sdk", "ro.build.version.codename", "lenovo"}, {"ro.oppo.theme.version", "ro.build.version.opporom", "oppo"}, {"ro.vivo.build.version.sdk", "ro.vivo.os.version", "vivo"}};
    public static RomInfo romInfo;

    /**
     * Treats null, empty, or a match of the comparison string ignoring case as blank.
     */
    public static boolean isBlank(String str) {
        return TextUtils.isEmpty(str) || str.equalsIgnoreCase("");
    }

    /**
     * Double-checked locking makes sure only one thread runs the property scan. Afterwards every
     * call returns the same instance.
     */
    public static RomInfo detectRom() {
        RomInfo romInfo2 = null;
        if (romInfo == null) {
            synchronized (RomDetector.class) {
                if (romInfo == null) {
                    BuildProp buildProp = BuildProp.getInstance();
                    int i = 0;
                    while (true) {
                        if (i >= PROPERTY_KEYS.length) {
                            break;
                        }
                        String property = buildProp.getProperty(PROPERTY_KEYS[i][0], "");
                        // When the primary property is blank, the row still matches if its version
                        // property is set, but level is then left as the default.
                        if (isBlank(property)) {
                            String property2 = buildProp.getProperty(PROPERTY_KEYS[i][1], "");
                            if (!isBlank(property2)) {
                                romInfo2 = new RomInfo("", property2, PROPERTY_KEYS[i][2]);
                                break;
                            }
                            i++;
                        } else {
                            String property3 = buildProp.getProperty(PROPERTY_KEYS[i][1], "");
                            if (isBlank(property3)) {
                                // A matching primary property forces a result, even when the
                                // version is missing.
                                property3 = "";
                            }
                            romInfo2 = new RomInfo(property, property3, PROPERTY_KEYS[i][2]);
                            break;
                        }
                    }
                    if (romInfo2 == null) {
                        romInfo2 = new RomInfo("", "", "");
                    }
                    romInfo = romInfo2;
                }
            }
        }
        return romInfo;
    }

    public static class RomInfo {
        public final String level;
        public final String version;
        public final String vendor;

        public RomInfo(String str, String str2, String str3) {
            this.level = str;
            this.version = str2;
            this.vendor = str3;
        }

        /**
         * Serializes level, version and vendor as one JSON object. If JSON building throws, it
         * returns the fallback string.
         */
        public String toJson() {
            String str = "";
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("", this.level);
                jSONObject.put("", this.version);
                jSONObject.put("", this.vendor);
                return jSONObject.toString();
            } catch (JSONException e) {
                return str;
            }
        }
    }
}
