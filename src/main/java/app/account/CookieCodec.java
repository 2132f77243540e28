/*
 * Builds and parses the account cookies exchanged with the server. Signing runs buildSignedCookie
 * or buildSignedCookieDecoded into buildSignature, which mixes CRC32 checksums of the body and
 * session key with a digest of the uid, RSA-encrypts the result with the public key and emits a
 * psu/pmc pair. Parsing splits Set-Cookie headers with parseCookieString, then decrypts pms with
 * the same public key and checks it through splitAndVerify. Both parse methods also install a
 * fresh, empty default CookieManager.
 */
package app.account;

import android.content.Context;
import android.text.TextUtils;

import app.device.FileDigest;
import app.error.AccountException;
import okhttp3.Headers;
import app.profile.Account;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CookieCodec {

    /**
     * Throws rather than returning null when the account fails the AccountUtil credential checks,
     * so a bad account is told apart from a signing failure; cookieUid is signed as UTF-8 bytes.
     */
    public static String buildSignedCookie(Context context, Account account, String cookieUid) throws AccountException {
        if (account == null) {
            throw new AccountException("account is null");
        }

        String uid = AccountUtil.getUid(account);
        String pubKey = AccountUtil.getPublicKey(account);
        String sessionKey = AccountUtil.getSessionKey(account);
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pubKey) || TextUtils.isEmpty(sessionKey)) {
            throw new AccountException("account is null");
        }

        return buildSignature(context, pubKey, uid, sessionKey, cookieUid.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Unlike buildSignedCookie, the caller supplies key, uid and session key directly, so no
     * account state check happens here.
     */
    public static String buildSignedCookieDecoded(Context context, String pubKey, String uid, String sessionKey, String body, boolean decoded) throws AccountException {
        // URL-decodes body only when asked. A decoding failure leaves body unchanged before its
        // default-charset bytes are taken.
        if (decoded) {
            try {
                body = URLDecoder.decode(body, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        byte[] ascii = body.getBytes();
        return buildSignature(context, pubKey, uid, sessionKey, ascii);
    }


    /**
     * Returns null when uid or session key is empty or when encryption or URL-encoding fails, but
     * throws when a checksum or digest fails.
     */
    public static String buildSignature(Context context, String pubKey,
                                        String uid, String sessionKey, byte[] ascii) throws AccountException {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(sessionKey)) {
            return null;
        }
        long crc = Crc32Util.crc32(ascii);
        // Crc32Util signals failure with -1, and a real CRC32 value is never negative because it
        // fits in 32 unsigned bits.
        if (crc < 0) {
            throw new AccountException("Unable to caculate crc32 checksum");
        }
        String md5Uid = FileDigest.stringDigest(uid);
        if (md5Uid == null) {
            throw new AccountException("Calculate md5 failed");
        }
        long cc = Crc32Util.crc32(sessionKey.getBytes());
        if (cc < 0) {
            throw new AccountException("Unable to caculate crc32 checksum");
        }
        StringBuilder sbCookie = new StringBuilder();
        sbCookie.append("1|");
        // The plaintext is "1|", the decimal XOR of the two checksums, "|", then the uid digest;
        // checksums 5 and 3 give "1|6|" followed by the digest.
        sbCookie.append(crc ^ cc).append("|").append(md5Uid);
        String enc = RsaUtil.encryptRsa(sbCookie.toString(), pubKey);

        if (enc == null) {
            return null;
        }

        String uidEnc;
        String pmsEnc;
        try {
            uidEnc = URLEncoder.encode(uid, "utf-8");
            pmsEnc = URLEncoder.encode(enc, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        if (TextUtils.isEmpty(uidEnc) || TextUtils.isEmpty(pmsEnc)) {
            return null;
        }

        StringBuilder sbMc = new StringBuilder();
        // Both values are URL-encoded so base64 characters such as '=' cannot break the
        // name=value;name=value layout.
        sbMc.append("psu").append("=").append(uidEnc).append(";");
        sbMc.append("pmc").append("=").append(pmsEnc);

        return sbMc.toString();
    }

    /**
     * Keeps only psf from the Set-Cookie headers, a later non-empty value overwriting an earlier
     * one, and returns it URL-decoded; no psf, or a decoding failure, gives null.
     */
    public static Map parseCookiesPsf(Headers response) {
        Map<String, String> cookies = new HashMap<>();
        if (response != null) {
            List<String> headers = response.values("Set-Cookie");
            if (headers != null) {
                for (String header : headers) {
                    if (TextUtils.isEmpty(header)) {
                        continue;
                    }
                    Map<String, String> val = parseCookieString(header);
                    String psf = val.get("psf");
                    if (!TextUtils.isEmpty(psf)) {
                        cookies.put("psf", psf);
                    }
                }
            }
        }
        CookieManager manager;
        manager = new CookieManager();
        // Replaces the process-wide default cookie handler with a new manager and empties its
        // store.
        CookieHandler.setDefault(manager);
        manager.getCookieStore().removeAll();
        String psf = cookies.get("psf");
        if (psf != null) {
            try {
                cookies.put("psf", URLDecoder.decode(psf, "UTF-8"));
            } catch (UnsupportedEncodingException ignore) {
                return null;
            }
        } else {
            return null;
        }

        return cookies;
    }

    /**
     * Collects psu, pms and psf across all Set-Cookie headers, later headers overwriting earlier
     * ones. When both psu and pms are present, pms must decrypt and verify against psu or the
     * result is null; on success psu becomes the decoded uid and servertime is added. With nothing
     * collected, null is returned.
     */
    public static Map parseCookies(Headers response, String pubKey) {
        Map<String, String> cookies = new HashMap<>();
        if (response != null) {
            List<String> headers = response.values("Set-Cookie");
            if (headers != null) {
                for (String header : headers) {
                    if (TextUtils.isEmpty(header)) {
                        continue;
                    }
                    Map<String, String> cookie = parseCookieString(header);
                    String psu = cookie.get("psu");
                    String pms = cookie.get("pms");
                    String psf = cookie.get("psf");
                    if (!TextUtils.isEmpty(psu)) {
                        cookies.put("psu", psu);
                    }
                    if (!TextUtils.isEmpty(pms)) {
                        cookies.put("pms", pms);
                    }
                    if (!TextUtils.isEmpty(psf)) {
                        cookies.put("psf", psf);
                    }
                }
            }
        }
        CookieManager manager;
        manager = new CookieManager();
        CookieHandler.setDefault(manager);
        manager.getCookieStore().removeAll();
        String pms = cookies.get("pms");
        String psu = cookies.get("psu");
        String psf = cookies.get("psf");
        if (psf != null) {
            try {
                // A decoding failure here keeps the raw psf, unlike parseCookiesPsf, which returns
                // null.
                cookies.put("psf", URLDecoder.decode(psf, "UTF-8"));
            } catch (UnsupportedEncodingException ignore) {
            }
        }
        if (cookies.get("psu") != null && cookies.get("pms") != null) {
            String pms_decoded;
            try {
                pms_decoded = URLDecoder.decode(pms, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            String text = RsaUtil.decryptRsa(pms_decoded, pubKey);
            if (text == null) {
                return null;
            }
            String[] fields = splitAndVerify(text, psu);
            if (fields == null) {
                return null;
            } else {
                cookies.put("servertime", fields[1]);
                cookies.put("psu", fields[0]);
            }
        } else if (cookies.size() == 0) {
            return null;
        }
        return cookies;
    }

    /**
     * Expects text shaped like digest|servertime: psu is URL-decoded to the uid, whose digest must
     * equal the first field, and servertime must be all digits. "<digest>|12345" with a matching
     * psu yields {uid, "12345"}; fields after the second are ignored.
     */
    public static String[] splitAndVerify(String text, String psu) {
        String[] fields = text.split("\\|");
        if (fields == null || fields.length < 2) {
            return null;
        } else {
            String uidMd5 = fields[0];
            String serverTime = fields[1];
            String uid;
            try {
                uid = URLDecoder.decode(psu, "utf-8");
            } catch (Exception e) {
                return null;
            }
            if (TextUtils.isEmpty(uid)) {
                return null;
            }
            String ucVerify = FileDigest.stringDigest(uid);
            if (!uidMd5.equals(ucVerify) || !TextUtils.isDigitsOnly(serverTime)) {
                return null;
            }
            return new String[]{uid, serverTime};
        }
    }

    /**
     * Splits on ';' and then '=', keeping only segments that split into exactly two parts, so a
     * value with an inner '=' is skipped. Empty input or any exception yields an immutable empty
     * map.
     */
    public static Map parseCookieString(String cookie) {
        if (TextUtils.isEmpty(cookie)) {
            return Collections.EMPTY_MAP;
        }
        try {
            String[] kvs = cookie.split(";");
            Map<String, String> mapCookie = new HashMap<>();
            for (int i = 0; i < kvs.length; i++) {
                String kv = kvs[i];
                if (TextUtils.isEmpty(kv)) {
                    continue;
                }
                String[] pairs = kv.split("=");
                if (pairs == null || pairs.length != 2) {
                    continue;
                }
                String k = pairs[0];
                String v = pairs[1];
                mapCookie.put(k, v);
            }
            return mapCookie;
        } catch (Exception e) {
        }
        return Collections.EMPTY_MAP;
    }
}
