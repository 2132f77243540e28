package app.device;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps the first three digits of an operator code to a lowercase two-letter country code. It also
 * caches the SIM and network operator strings read from TelephonyManager.
 */
public abstract class OperatorInfo {
    /**
     * Keys are three-digit MCC strings and must stay as strings. Several MCCs share one country
     * (310 to 316 all give "us"). Looking up an MCC that is not listed gives null.
     */
    public static final HashMap mccCountryMap;
    static {
        HashMap hashMap = new HashMap();
        mccCountryMap = hashMap;
        hashMap.put("202", "gr");
        mccCountryMap.put("204", "nl");
        mccCountryMap.put("206", "be");
        mccCountryMap.put("208", "fr");
        mccCountryMap.put("212", "mc");
        mccCountryMap.put("213", "ad");
        mccCountryMap.put("214", "es");
        mccCountryMap.put("216", "hu");
        mccCountryMap.put("218", "ba");
        mccCountryMap.put("219", "hr");
        mccCountryMap.put("220", "rs");
        mccCountryMap.put("222", "it");
        mccCountryMap.put("225", "va");
        mccCountryMap.put("226", "ro");
        mccCountryMap.put("228", "ch");
        mccCountryMap.put("230", "cz");
        mccCountryMap.put("231", "sk");
        mccCountryMap.put("232", "at");
        mccCountryMap.put("234", "uk");
        mccCountryMap.put("235", "uk");
        mccCountryMap.put("238", "dk");
        mccCountryMap.put("240", "se");
        mccCountryMap.put("242", "no");
        mccCountryMap.put("244", "fi");
        mccCountryMap.put("246", "lt");
        mccCountryMap.put("247", "lv");
        mccCountryMap.put("248", "ee");
        mccCountryMap.put("250", "ru");
        mccCountryMap.put("255", "ua");
        mccCountryMap.put("257", "by");
        mccCountryMap.put("259", "md");
        mccCountryMap.put("260", "pl");
        mccCountryMap.put("262", "de");
        mccCountryMap.put("266", "gi");
        mccCountryMap.put("268", "pt");
        mccCountryMap.put("270", "lu");
        mccCountryMap.put("272", "ie");
        mccCountryMap.put("274", "is");
        mccCountryMap.put("276", "al");
        mccCountryMap.put("278", "mt");
        mccCountryMap.put("280", "cy");
        mccCountryMap.put("282", "ge");
        mccCountryMap.put("283", "am");
        mccCountryMap.put("284", "bg");
        mccCountryMap.put("286", "tr");
        mccCountryMap.put("288", "fo");
        mccCountryMap.put("289", "ge");
        mccCountryMap.put("290", "gl");
        mccCountryMap.put("292", "sm");
        mccCountryMap.put("293", "si");
        mccCountryMap.put("294", "mk");
        mccCountryMap.put("295", "li");
        mccCountryMap.put("297", "me");
        mccCountryMap.put("302", "ca");
        mccCountryMap.put("308", "pm");
        mccCountryMap.put("310", "us");
        mccCountryMap.put("311", "us");
        mccCountryMap.put("312", "us");
        mccCountryMap.put("313", "us");
        mccCountryMap.put("314", "us");
        mccCountryMap.put("315", "us");
        mccCountryMap.put("316", "us");
        mccCountryMap.put("330", "pr");
        mccCountryMap.put("332", "vi");
        mccCountryMap.put("334", "mx");
        mccCountryMap.put("338", "jm");
        mccCountryMap.put("340", "mq");
        mccCountryMap.put("342", "bb");
        mccCountryMap.put("344", "ag");
        mccCountryMap.put("346", "ky");
        mccCountryMap.put("348", "vg");
        mccCountryMap.put("350", "bm");
        mccCountryMap.put("352", "gd");
        mccCountryMap.put("354", "ms");
        mccCountryMap.put("356", "kn");
        mccCountryMap.put("358", "lc");
        mccCountryMap.put("360", "vc");
        mccCountryMap.put("362", "an");
        mccCountryMap.put("363", "aw");
        mccCountryMap.put("364", "bs");
        mccCountryMap.put("365", "ai");
        mccCountryMap.put("366", "dm");
        mccCountryMap.put("368", "cu");
        mccCountryMap.put("370", "do");
        mccCountryMap.put("372", "ht");
        mccCountryMap.put("374", "tt");
        mccCountryMap.put("376", "tc");
        mccCountryMap.put("400", "az");
        mccCountryMap.put("401", "kz");
        mccCountryMap.put("402", "bt");
        mccCountryMap.put("404", "in");
        mccCountryMap.put("405", "in");
        mccCountryMap.put("406", "in");
        mccCountryMap.put("410", "pk");
        mccCountryMap.put("412", "af");
        mccCountryMap.put("413", "lk");
        mccCountryMap.put("414", "mm");
        mccCountryMap.put("415", "lb");
        mccCountryMap.put("416", "jo");
        mccCountryMap.put("417", "sy");
        mccCountryMap.put("418", "iq");
        mccCountryMap.put("419", "kw");
        mccCountryMap.put("420", "sa");
        mccCountryMap.put("421", "ye");
        mccCountryMap.put("422", "om");
        mccCountryMap.put("424", "ae");
        mccCountryMap.put("425", "il");
        mccCountryMap.put("426", "bh");
        mccCountryMap.put("427", "qa");
        mccCountryMap.put("428", "mn");
        mccCountryMap.put("429", "np");
        mccCountryMap.put("430", "ae");
        mccCountryMap.put("431", "ae");
        mccCountryMap.put("432", "ir");
        mccCountryMap.put("434", "uz");
        mccCountryMap.put("436", "tj");
        mccCountryMap.put("437", "kg");
        mccCountryMap.put("438", "tm");
        mccCountryMap.put("440", "jp");
        mccCountryMap.put("441", "jp");
        mccCountryMap.put("450", "kr");
        mccCountryMap.put("452", "vn");
        mccCountryMap.put("454", "hk");
        mccCountryMap.put("455", "mo");
        mccCountryMap.put("456", "kh");
        mccCountryMap.put("457", "la");
        mccCountryMap.put("460", "cn");
        mccCountryMap.put("466", "tw");
        mccCountryMap.put("467", "kp");
        mccCountryMap.put("470", "bd");
        mccCountryMap.put("472", "mv");
        mccCountryMap.put("502", "my");
        mccCountryMap.put("505", "au");
        mccCountryMap.put("510", "id");
        mccCountryMap.put("514", "tl");
        mccCountryMap.put("515", "ph");
        mccCountryMap.put("520", "th");
        mccCountryMap.put("525", "sg");
        mccCountryMap.put("528", "bn");
        mccCountryMap.put("530", "nz");
        mccCountryMap.put("536", "nr");
        mccCountryMap.put("537", "pg");
        mccCountryMap.put("539", "to");
        mccCountryMap.put("540", "sb");
        mccCountryMap.put("541", "vu");
        mccCountryMap.put("542", "fj");
        mccCountryMap.put("544", "as");
        mccCountryMap.put("545", "ki");
        mccCountryMap.put("546", "nc");
        mccCountryMap.put("547", "pf");
        mccCountryMap.put("548", "ck");
        mccCountryMap.put("549", "ws");
        mccCountryMap.put("550", "fm");
        mccCountryMap.put("551", "mh");
        mccCountryMap.put("552", "pw");
        mccCountryMap.put("553", "tv");
        mccCountryMap.put("555", "nu");
        mccCountryMap.put("602", "eg");
        mccCountryMap.put("603", "dz");
        mccCountryMap.put("604", "ma");
        mccCountryMap.put("605", "tn");
        mccCountryMap.put("606", "ly");
        mccCountryMap.put("607", "gm");
        mccCountryMap.put("608", "sn");
        mccCountryMap.put("609", "mr");
        mccCountryMap.put("610", "ml");
        mccCountryMap.put("611", "gn");
        mccCountryMap.put("612", "ci");
        mccCountryMap.put("613", "bf");
        mccCountryMap.put("614", "ne");
        mccCountryMap.put("615", "tg");
        mccCountryMap.put("616", "bj");
        mccCountryMap.put("617", "mu");
        mccCountryMap.put("618", "lr");
        mccCountryMap.put("619", "sl");
        mccCountryMap.put("620", "gh");
        mccCountryMap.put("621", "ng");
        mccCountryMap.put("622", "td");
        mccCountryMap.put("623", "cf");
        mccCountryMap.put("624", "cm");
        mccCountryMap.put("625", "cv");
        mccCountryMap.put("626", "st");
        mccCountryMap.put("627", "gq");
        mccCountryMap.put("628", "ga");
        mccCountryMap.put("629", "cg");
        mccCountryMap.put("630", "cd");
        mccCountryMap.put("631", "ao");
        mccCountryMap.put("632", "gw");
        mccCountryMap.put("633", "sc");
        mccCountryMap.put("634", "sd");
        mccCountryMap.put("635", "rw");
        mccCountryMap.put("636", "et");
        mccCountryMap.put("637", "so");
        mccCountryMap.put("638", "dj");
        mccCountryMap.put("639", "ke");
        mccCountryMap.put("640", "tz");
        mccCountryMap.put("641", "ug");
        mccCountryMap.put("642", "bi");
        mccCountryMap.put("643", "mz");
        mccCountryMap.put("645", "zm");
        mccCountryMap.put("646", "mg");
        mccCountryMap.put("647", "re");
        mccCountryMap.put("648", "zw");
        mccCountryMap.put("649", "na");
        mccCountryMap.put("650", "mw");
        mccCountryMap.put("651", "ls");
        mccCountryMap.put("652", "bw");
        mccCountryMap.put("653", "sz");
        mccCountryMap.put("654", "km");
        mccCountryMap.put("655", "za");
        mccCountryMap.put("657", "er");
        mccCountryMap.put("659", "ss");
        mccCountryMap.put("702", "bz");
        mccCountryMap.put("704", "gt");
        mccCountryMap.put("706", "sv");
        mccCountryMap.put("708", "hn");
        mccCountryMap.put("710", "ni");
        mccCountryMap.put("712", "cr");
        mccCountryMap.put("714", "pa");
        mccCountryMap.put("716", "pe");
        mccCountryMap.put("722", "ar");
        mccCountryMap.put("724", "br");
        mccCountryMap.put("730", "cl");
        mccCountryMap.put("732", "co");
        mccCountryMap.put("734", "ve");
        mccCountryMap.put("736", "bo");
        mccCountryMap.put("738", "gy");
        mccCountryMap.put("740", "ec");
        mccCountryMap.put("744", "py");
        mccCountryMap.put("746", "sr");
        mccCountryMap.put("748", "uy");
        mccCountryMap.put("750", "fk");
    }
    /**
     * These fields have three states. "" means not read yet, null means read and the device
     * reported nothing, and any other value is the cached result. The fetch methods rely on this
     * split between "" and null.
     */
    public static String simOperator = "";
    public static String networkOperator = "";
    public static String networkMcc = "";

    /**
     * Reads both operators from the system. A failure, including a null manager, is swallowed.
     * Fields assigned before the failure keep their new values and later ones keep their old
     * values.
     */
    public static void updateOperators(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) IntentUtils.getSystemService(context, "phone");
        try {
            simOperator = telephonyManager.getSimOperator();
            networkOperator = telephonyManager.getNetworkOperator();
            // Turning empty into null marks "already read, nothing there", so fetchSimOperator
            // stops querying again.
            if (TextUtils.isEmpty(simOperator)) {
                simOperator = null;
            }
            if (TextUtils.isEmpty(networkOperator)) {
                networkOperator = null;
                networkMcc = null;
            } else {
                // The operator string is MCC followed by MNC, so "310260" gives networkMcc "310".
                networkMcc = networkOperator.substring(0, 3);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" for null, empty or short input, but null when the MCC is not in the table.
     * Example: "46001" gives "cn", "99901" gives null.
     */
    public static String countryFromOperator(Context context, String str) {
        if (!TextUtils.isEmpty(str) && str.length() >= 3) {
            return (String) mccCountryMap.get(str.substring(0, 3));
        }
        return "";
    }

    /**
     * null returns "" without reading again. "" triggers one read through updateOperators. If that
     * read finds nothing, this call returns null and later calls return "".
     */
    public static String fetchNetworkOperator(Context context) {
        if (networkOperator == null) {
            return "";
        }
        if (!TextUtils.isEmpty(networkOperator)) {
            return networkOperator;
        }
        updateOperators(context);
        return networkOperator;
    }

    public static String getNetworkCountry(Context context) {
        return countryFromOperator(context, getNetworkOperator(context));
    }

    /**
     * Never triggers a read. Returns "" both before the first read and after a read that found
     * nothing.
     */
    public static String getCachedNetworkOperator() {
        return !TextUtils.isEmpty(networkOperator) ? networkOperator : "";
    }

    public static String getCachedNetworkCountry(Context context) {
        return countryFromOperator(context, getCachedNetworkOperator());
    }

    public static String getCachedSimCountry(Context context) {
        return countryFromOperator(context, getCachedSimOperator());
    }

    public static String getCachedSimOperator() {
        return !TextUtils.isEmpty(simOperator) ? simOperator : "";
    }

    public static String getNetworkOperator(Context context) {
        return fetchNetworkOperator(context);
    }

    public static String getSimOperator(Context context) {
        return fetchSimOperator(context);
    }

    public static String getSimCountry(Context context) {
        return countryFromOperator(context, getSimOperator(context));
    }

    /**
     * Same tri-state handling as fetchNetworkOperator, applied to simOperator.
     */
    public static String fetchSimOperator(Context context) {
        if (simOperator == null) {
            return "";
        }
        if (!TextUtils.isEmpty(simOperator)) {
            return simOperator;
        }
        updateOperators(context);
        return simOperator;
    }

    /**
     * State 1 is SIM_STATE_ABSENT. Every other state, including unknown, counts as having a SIM,
     * and so does a caught exception.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
        boolean z = true;
        try {
            if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                z = false;
            }
        } catch (IllegalStateException | SecurityException e) {
        }
        return z;
    }

    /**
     * Only the SIM operator is checked, not the network one. "460" is the MCC that the table maps
     * to "cn".
     */
    public static boolean isChinaOperator(Context context) {
        String simOperator2 = fetchSimOperator(context);
        return !isEmptyOperator(simOperator2) && simOperator2.startsWith("460");
    }

    /**
     * Any value containing "null" in any case counts as empty, e.g. "NULL" or "46000null".
     */
    public static boolean isEmptyOperator(String str) {
        if (str == null) {
            return true;
        }
        if (str.equals("") || str.toLowerCase(Locale.US).contains("null")) {
            return true;
        }
        return false;
    }
}
