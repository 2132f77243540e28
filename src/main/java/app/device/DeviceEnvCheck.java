package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.core.SdkFacade;
import app.security.RootCheck;
import app.security.VirtualEnvDetector;
import app.security.XposedDetector;
import app.sysprop.LogUtils;
import app.sysprop.SystemPropertyReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * One-shot device environment probes. Each probe returns false when the underlying query throws.
 */
public abstract class DeviceEnvCheck {
    public static boolean proxyChecked;
    public static boolean proxyDetected;
    public static String bootId;
    public static long bootTime;

    public static boolean isAdbWifiEnabled() {
        boolean enabled = false;
        try {
            if (Settings.Global.getInt(SdkFacade.getContext().getContentResolver(), "adb_wifi_enabled", 0) != 0) {
                enabled = true;
            }
        } catch (Exception e) {
        }
        return enabled;
    }

    /**
     * The result is cached for the process lifetime. proxyChecked is set before scanning, so a
     * failed keystore load is not retried and false stays cached.
     */
    public static boolean isProxyDetected() {
        if (proxyChecked) {
            return proxyDetected;
        }
        proxyChecked = true;
        // Matched as case-sensitive substrings of the certificate subject and issuer.
        String[] proxyTools = {"charles", "mitmproxy", "fiddler", "Packet Capture"};
        try {
            KeyStore instance = KeyStore.getInstance("AndroidCAStore");
            instance.load(null, null);
            Enumeration<String> aliases = instance.aliases();
            while (aliases.hasMoreElements()) {
                String nextElement = aliases.nextElement();
                // only user-installed CA certificates
                if (nextElement.startsWith("user")) {
                    X509Certificate x509Certificate = (X509Certificate) instance.getCertificate(nextElement);
                    String subject = x509Certificate.getSubjectDN().toString();
                    String issuer = x509Certificate.getIssuerDN().getName();
                    // The bound 4 is the length of proxyTools. Keep the two in step when editing the
                    // list.
                    for (int i = 0; i < 4; i++) {
                        String tool = proxyTools[i];
                        if (subject.contains(tool) || issuer.contains(tool)) {
                            proxyDetected = true;
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return proxyDetected;
    }

    public static boolean isSimAbsent() {
        boolean absent = false;
        try {
            if (((TelephonyManager) SdkFacade.getContext().getSystemService("phone")).getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                absent = true;
            }
        } catch (Exception e) {
        }
        return absent;
    }

    public static boolean isCharging() {
        boolean charging = false;
        try {
            // A null receiver returns the last sticky battery intent without registering anything.
            // Plugged value 1 is AC and 2 is USB. Wireless charging (4) is not counted.
            int intExtra = SdkFacade.getContext().registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED")).getIntExtra("plugged", -1);
            if (intExtra == BatteryManager.BATTERY_PLUGGED_USB || intExtra == BatteryManager.BATTERY_PLUGGED_AC) {
                charging = true;
            }
        } catch (Exception e) {
        }
        return charging;
    }

    public static boolean isDevelopmentSettingsEnabled() {
        boolean enabled = false;
        try {
            if (Settings.Secure.getInt(SdkFacade.getContext().getContentResolver(), "development_settings_enabled", 0) != 0) {
                enabled = true;
            }
        } catch (Exception e) {
        }
        return enabled;
    }

    public static boolean isAdbEnabled() {
        boolean enabled = false;
        try {
            if (Settings.Secure.getInt(SdkFacade.getContext().getContentResolver(), "adb_enabled", 0) != 0) {
                enabled = true;
            }
        } catch (Exception e) {
        }
        return enabled;
    }

    public static String getBootId() {
        // Only a non-empty value is cached, so a failed or empty read is retried on the next call.
        if (!TextUtils.isEmpty(bootId)) {
            return bootId;
        }
        System.currentTimeMillis();
        String str = "";
        File file = new File("/proc/sys/kernel/random/boot_id");
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Lines are joined without a separator.
                str = str + readLine;
            }
        } catch (Exception e) {
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        bootId = str;
        return str;
    }

    /**
     * Despite the name, the value is the build timestamp from ro.build.date.utc, which is in
     * seconds. It is scaled to milliseconds, e.g. 1500000000 gives 1500000000000.
     */
    public static long getBootTime() {
        long j = bootTime;
        if (j != 0) {
            return j;
        }
        System.currentTimeMillis();
        String property = SystemPropertyReader.getInstance().getProperty("ro.build.date.utc");
        try {
            // If parsing fails, bootTime stays 0 and the next call tries again.
            bootTime = Long.parseLong(property) * 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bootTime;
    }

    /**
     * Returns true if no camera IDs are listed or the camera feature is absent. Returns false for
     * a null context or any error.
     */
    public static boolean hasNoCamera(Context context) {
        if (context == null) {
            LogUtils.logWarn("checkNoCamera, context is null");
            return false;
        }
        try {
            boolean hasSystemFeature = context.getPackageManager().hasSystemFeature("android.hardware.camera");
            if (((CameraManager) context.getSystemService("camera")).getCameraIdList().length < 1) {
                return true;
            }
            return !hasSystemFeature;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isLargeScreen() {
        // 15 is the screen-size mask. A result of 3 or more means LARGE (3) or XLARGE (4).
        return (SdkFacade.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isRooted(Context context) {
        // These checks report false whenever isOemRestricted is true, without running the
        // detector.
        return !AdPrefs.isOemRestricted() && new RootCheck(context).isRooted();
    }

    public static boolean isMonkeyRunning() {
        return ActivityManager.isUserAMonkey();
    }

    public static boolean isVirtualApp(Context context) {
        return !AdPrefs.isOemRestricted() && new VirtualEnvDetector().isVirtual(context);
    }

    public static boolean isStackTraceSuspicious(Throwable th) {
        return new XposedDetector(th).isXposedActive();
    }
}
