/*
 * Builds a decoded copy of the settings map from DeviceSettings, exactly once per process. Each
 * key and value is hex-decoded and XOR-ed with a fixed key string by decodeHexXor. loadSettings
 * fills the shared decodedMap under a class lock with double checking. It adds one extra entry
 * holding the settings version.
 */
package app.device;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import config.DeviceSettings;

public abstract class ConfigMap {
    public static final String encodedKey = BitSwapper.decodeToString(new byte[]{});
    public static Map decodedMap = null;

    // Decodes a hex string and XORs the bytes with the key.
    public static String decodeHexXor(String str) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(str.length() / 2);
        for (int i = 0; i < str.length(); i += 2) {
            String str2 = "";
            byteArrayOutputStream.write((str2.indexOf(str.charAt(i)) << 4) | str2.indexOf(str.charAt(i + 1)));
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        int length = byteArray.length;
        int length2 = encodedKey.length();
        for (int i2 = 0; i2 < length; i2++) {
            byteArray[i2] = (byte) (byteArray[i2] ^ encodedKey.charAt(i2 % length2));
        }
        return new String(byteArray);
    }

    /**
     * Reads the version and the source map on every call. Only the first call decodes them, so
     * later changes in DeviceSettings never reach the returned map.
     */
    public static Map loadSettings() {
        int settingsVersion = DeviceSettings.getSettingsVersion();
        Map settings = DeviceSettings.getSettings();
        if (decodedMap == null) {
            synchronized (ConfigMap.class) {
                if (decodedMap == null) {
                    // Capacity is one larger than the source to make room for the version entry
                    // added below.
                    decodedMap = new HashMap(settings.size() + 1);
                    for (String str : (Set<String>) settings.keySet()) {
                        String decodeHexXor = decodeHexXor(str);
                        String str2 = (String) settings.get(str);
                        decodedMap.put(decodeHexXor, decodeHexXor(str2));
                    }
                    decodedMap.put("", String.valueOf(settingsVersion));
                }
            }
        }
        return decodedMap;
    }
}
