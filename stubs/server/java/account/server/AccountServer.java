// Loopback replacement for the account (sign-in) server and the equity (entitlement) server the
// pandora_account plug-in talks to; both are outside services. It speaks the JSON envelope the
// parsers read ({"error_code":..,"data":..} for user/*, {"code":..,"message":..,"data":..} for
// stream/*), hands out its RSA public key as data.key on logins, sets the psu/pms/psf cookies
// and checks the signed "psu=..;pmc=.." cookie of every signed request as CookieCodec builds it.
// Equity answers unpaid (has 0) and refuses every redemption unless a test's own call
// (setPaid / allowRedeemCode) says otherwise. Listens on 127.0.0.1 only.
package account.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class AccountServer extends Dispatcher {

    /** One account as the server keeps it. */
    public static final class User {
        public final String uid;
        public final String supaNo;
        public int accountType;
        public String nickname;
        public String upic;
        public String mobile;
        public String sessionKey;
        public boolean loggedIn;

        User(String uid, String supaNo, int accountType) {
            this.uid = uid;
            this.supaNo = supaNo;
            this.accountType = accountType;
            this.nickname = "user" + supaNo;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final KeyPair keys;
    private final AtomicInteger counter = new AtomicInteger(1000);
    public final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> userByCredential = new ConcurrentHashMap<>();
    private final Map<String, String> verifyCodes = new ConcurrentHashMap<>();
    private final Set<String> paidUids = ConcurrentHashMap.newKeySet();
    private final Set<String> redeemableCodes = ConcurrentHashMap.newKeySet();
    /** Paths of the requests served, in order. */
    public final List<String> paths = new CopyOnWriteArrayList<>();

    private AccountServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        server.setDispatcher(this);
    }

    public static AccountServer start(int port) throws Exception {
        AccountServer accountServer = new AccountServer();
        accountServer.server.start(InetAddress.getByName("127.0.0.1"), port);
        return accountServer;
    }

    /** Base URL with a trailing slash, as a_global.prop's host and equity_host expect. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The code last "sent" to the phone by user/verifycode. */
    public String verifyCodeFor(String mobile) {
        return verifyCodes.get(mobile);
    }

    /** A test's own call: the account has the paid equity. */
    public void setPaid(String uid, boolean paid) {
        if (paid) {
            paidUids.add(uid);
        } else {
            paidUids.remove(uid);
        }
    }

    /** A test's own call: this code can be redeemed once. */
    public void allowRedeemCode(String code) {
        redeemableCodes.add(code);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath() == null ? "/" : request.getPath();
        paths.add(path);
        try {
            byte[] body = request.getBody().readByteArray();
            String contentType = request.getHeader("Content-Type");
            if (path.startsWith("/stream/")) {
                return equity(path, request.getHeader("Cookie"), body);
            }
            Map<String, String> form = contentType != null && contentType.startsWith("multipart/")
                    ? multipartFields(contentType, body) : formFields(new String(body, StandardCharsets.UTF_8));
            switch (path) {
                case "/user/register":
                    return register(form);
                case "/user/verifycode":
                    return verifyCode(form);
                default:
                    break;
            }
            String signedText = contentType != null && contentType.startsWith("multipart/")
                    ? joinFields(form) : URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
            User user = verify(request.getHeader("Cookie"), signedText.getBytes(StandardCharsets.UTF_8));
            if (user == null) {
                return error(401, "bad cookie");
            }
            switch (path) {
                case "/user/bind":
                    return bind(user, form);
                case "/user/getinfo":
                    return envelope(userJson(user));
                case "/user/updateinfo":
                    String previous = user.nickname;
                    if (form.containsKey("nickname")) {
                        user.nickname = form.get("nickname");
                    }
                    return envelope(previous);
                case "/user/pic":
                    user.upic = url() + "pic/" + user.uid + "/" + form.get("file_sign") + ".png";
                    return envelope(new JSONObject().put("upic", user.upic).put("opic", user.upic));
                case "/user/logout":
                    user.loggedIn = false;
                    return envelope("ok");
                case "/user/deregister":
                    users.remove(user.uid);
                    userByCredential.values().remove(user.uid);
                    return envelope(new JSONObject().put("nickname", user.nickname).put("sex", 1));
                case "/user/retrive_cookie":
                    return login(user, null, false);
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (Exception e) {
            return error(500, String.valueOf(e.getMessage()));
        }
    }

    // ---- user/* ----

    private MockResponse register(Map<String, String> form) throws Exception {
        int type = parseInt(form.get("account_type"));
        String credential = firstNonEmpty(form.get("token"), form.get("access_token"), form.get("auth_code"), form.get("code"));
        if (type != 11 && isEmpty(credential)) {
            return error(4001, "no credential");
        }
        if (isEmpty(form.get("cr"))) {
            return error(4002, "no client key");
        }
        boolean isNew = true;
        User user = null;
        if (type != 11) {
            String uid = userByCredential.get(type + ":" + credential);
            user = uid == null ? null : users.get(uid);
        }
        if (user == null) {
            user = newUser(type);
            if (type != 11) {
                userByCredential.put(type + ":" + credential, user.uid);
            }
        } else {
            isNew = false;
        }
        return login(user, form.get("cr"), isNew);
    }

    private MockResponse verifyCode(Map<String, String> form) throws Exception {
        String mobile = form.get("mobile");
        String nation = form.get("nationcode");
        if (isEmpty(mobile) || isEmpty(nation) || isEmpty(form.get("cr"))) {
            return error(4003, "mobile or nation code missing");
        }
        String key = "8:" + nation + mobile;
        String uid = userByCredential.get(key);
        User user = uid == null ? null : users.get(uid);
        boolean isNew = user == null;
        if (user == null) {
            user = newUser(parseInt(form.get("account_type")));
            user.mobile = mobile;
            userByCredential.put(key, user.uid);
        }
        String code = String.valueOf(100000 + Math.floorMod(new CRC32() {{ update((mobile + System.nanoTime()).getBytes(StandardCharsets.UTF_8)); }}.getValue(), 900000L));
        verifyCodes.put(mobile, code);
        return login(user, form.get("cr"), isNew);
    }

    private MockResponse bind(User user, Map<String, String> form) throws Exception {
        String code = form.get("code");
        if (user.mobile != null && !isEmpty(code)) {
            if (!code.equals(verifyCodes.get(user.mobile))) {
                return error(4004, "verify code mismatch");
            }
            verifyCodes.remove(user.mobile);
            return login(user, null, false);
        }
        String token = form.get("token");
        if (!isEmpty(token)) {
            userByCredential.put(form.get("account_type") + ":" + token, user.uid);
            return login(user, form.get("cr"), false);
        }
        return error(4005, "nothing to bind");
    }

    private User newUser(int type) {
        int n = counter.incrementAndGet();
        User user = new User("u" + n + Long.toHexString(System.nanoTime() & 0xffffff), String.valueOf(n), type);
        users.put(user.uid, user);
        return user;
    }

    /** A login reply: the account, the server key and the psu/pms/psf cookies. */
    private MockResponse login(User user, String clientKey, boolean isNew) throws Exception {
        if (clientKey != null) {
            user.sessionKey = clientKey;
        }
        user.loggedIn = true;
        JSONObject data = userJson(user)
                .put("access_token", "at-" + user.uid)
                .put("key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))
                .put("new_user", isNew ? 1 : 0);
        long serverTime = System.currentTimeMillis() / 1000;
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        String pms = Base64.getEncoder().encodeToString(
                cipher.doFinal((md5(user.uid) + "|" + serverTime).getBytes(StandardCharsets.UTF_8)));
        return envelope(data)
                .addHeader("Set-Cookie", "psu=" + URLEncoder.encode(user.uid, "UTF-8"))
                .addHeader("Set-Cookie", "pms=" + URLEncoder.encode(pms, "UTF-8"))
                .addHeader("Set-Cookie", "psf=" + URLEncoder.encode("f" + user.supaNo, "UTF-8"));
    }

    private static JSONObject userJson(User user) throws Exception {
        return new JSONObject().put("supa_no", user.supaNo).put("uid", user.uid)
                .put("account_type", user.accountType).put("nickname", user.nickname)
                .put("upic", user.upic == null ? "" : user.upic).put("sex", "1")
                .put("mobile", user.mobile == null ? "" : user.mobile);
    }

    /**
     * The user the cookie "psu=<uid>;pmc=<RSA(1|crc(body)^crc(sessionKey)|md5(uid))>" was signed
     * for, or null when it does not check out.
     */
    public User verify(String cookie, byte[] signed) {
        if (cookie == null) {
            return null;
        }
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String part : cookie.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                pairs.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        try {
            String uid = URLDecoder.decode(pairs.get("psu"), "UTF-8");
            User user = users.get(uid);
            if (user == null || !user.loggedIn || user.sessionKey == null || pairs.get("pmc") == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            String text = new String(cipher.doFinal(Base64.getMimeDecoder().decode(
                    URLDecoder.decode(pairs.get("pmc"), "UTF-8"))), StandardCharsets.UTF_8);
            String[] fields = text.split("\\|");
            long expected = crc32(signed) ^ crc32(user.sessionKey.getBytes(StandardCharsets.UTF_8));
            if (fields.length == 3 && "1".equals(fields[0]) && String.valueOf(expected).equals(fields[1])
                    && md5(uid).equalsIgnoreCase(fields[2])) {
                return user;
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    // ---- stream/* (equity) ----

    private MockResponse equity(String path, String cookie, byte[] body) throws Exception {
        User user = verify(cookie, body);
        if (user == null) {
            return stream(-1, "not signed in", JSONObject.NULL);
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (path.startsWith("/stream/v3/has/")) {
            String uid = path.substring("/stream/v3/has/".length());
            if (!uid.equals(user.uid)) {
                return stream(-1, "account mismatch", JSONObject.NULL);
            }
            int has = paidUids.contains(uid) ? 1 : 0;
            return stream(1, has == 1 ? "paid" : "unpaid", new JSONObject().put("has", has));
        }
        if (path.equals("/stream/apply/equity")) {
            String code = request.optString("redemptionCode");
            if (redeemableCodes.remove(code)) {
                paidUids.add(user.uid);
                return stream(1, "redeemed", true);
            }
            return stream(25001, "redeem failed", false);
        }
        return new MockResponse().setResponseCode(404);
    }

    // ---- helpers ----

    private static MockResponse envelope(Object data) throws Exception {
        return json(new JSONObject().put("error_code", 0).put("data", data));
    }

    private static MockResponse error(int code, String message) {
        try {
            return json(new JSONObject().put("error_code", code).put("error_msg", message));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static MockResponse stream(int code, String message, Object data) throws Exception {
        return json(new JSONObject().put("code", code).put("message", message).put("data", data));
    }

    private static MockResponse json(JSONObject object) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(object.toString());
    }

    private static Map<String, String> formFields(String body) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** The text fields of a multipart body, in order (file parts left out). */
    private static Map<String, String> multipartFields(String contentType, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || part.substring(0, headerEnd).contains("filename=")) {
                continue;
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            if (name.find()) {
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String joinFields(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /** A run: serves on the port a_global.prop names (18080) until stopped. */
    public static void main(String[] args) throws Exception {
        AccountServer accountServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("account/equity stand-in on " + accountServer.url());
        Thread.currentThread().join();
    }
}
