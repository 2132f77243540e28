/*
 * Answers questions about the device's network through ConnectivityManager and NetworkInterface.
 * It reports whether the device is connected, which coded network type it has, whether a VPN or
 * proxy is present, which wlan interfaces are up, and which HTTP agent to report. The system calls
 * are wrapped so that failures read as no network, false or an empty list instead of exceptions.
 * The user agent is cached in a static field shared by all callers.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network state helpers. Type codes: 0 none, 1 wifi, 2 2G, 3 3G, 4 4G, 5 5G, 6 other mobile,
 * 7 ethernet, 8 other.
 */
public abstract class NetworkUtils {

    public static String userAgent;

    public static NetworkInfo activeInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service gives null, which the callers below treat as not connected.
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    public static byte getNetworkTypeCode(Context context) {
        NetworkInfo info = activeInfo(context);
        // A network that exists but is still connecting also counts as type 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 7;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile networks are graded by radio subtype: for example, an LTE subtype gives 4
                // and an HSPAP subtype gives 3.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 2;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 3;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return 4;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return 5;
                    default:
                        // Subtypes not listed, unknown ones included, fall into 6.
                        return 6;
                }
            default:
                // Any other transport, such as Bluetooth, gives 8.
                return 8;
        }
    }

    public static boolean isVpnConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null service, a thrown exception or an active network without capabilities all
            // answer false.
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasProxy() {
        // Only the http.proxyHost system property is consulted, and an unset or empty value means
        // no proxy.
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    /** Names of the wlan* interfaces that are up. */
    public static List<String> getWlanInterfaces() {
        List<String> names = new ArrayList<>();
        try {
            // Interfaces named wlan that are down are left out. A null enumeration or an error
            // partway through ends in the catch, which returns the names found so far.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.getName().startsWith("wlan") && nif.isUp()) {
                    names.add(nif.getName());
                }
            }
        } catch (Exception e) {
        }
        return names;
    }

    /** The system HTTP agent, worked out once and kept. */
    public static String getUserAgentForDevice(Context context) {
        // The agent is worked out on the first call and reused afterwards; the context argument is
        // not read.
        if (userAgent == null) {
            String agent = System.getProperty("http.agent");
            if (TextUtils.isEmpty(agent)) {
                // Built from the release and model when the system property is empty, for example
                // "Dalvik/2.1.0 (Linux; U; Android 13; MODEL-A)".
                agent = "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
            }
            userAgent = agent;
        }
        return userAgent;
    }
}
