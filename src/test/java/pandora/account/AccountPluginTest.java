/*
 * Plays the Dart side of the pandora_account channel against a local AccountServer. Each test
 * starts the server on a free port, points GlobalConfig's host and equity_host at it, clears
 * static login state and builds MainActivity. Simple methods go through call(), which waits for
 * the reply. Methods that report progress answer with an event channel name, and stream() listens
 * on it until the expected protocol code arrives. Tests then assert code sequences, error codes
 * and what the server recorded in users and paths. One test instead drives AccountManager and the
 * login statistics directly, replacing static hooks and restoring them afterwards.
 */
package pandora.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import account.AccountManager;
import account.server.AccountServer;
import account2.PhoneLoginCodeHandler;
import app.account.GlobalConfig;
import app.account.LoginStats;
import app.error.CodedException;
import app.analytics.event.EventTracker;
import app.core.SdkFacade;
import app.core2.SdkRegistry;
import app.profile.Account;
import com.telvano.aistran.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import login.LoginHandler;
import login.LoginListener;
import org.n.account.core.data.DbProvider;

/** The pandora_account channel as MainActivity registers it, played from the Dart side. */
@RunWith(RobolectricTestRunner.class)
public class AccountPluginTest {
    private static final String CHANNEL = "plugins.flutter.io/pandora_account";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new server is started for each test, so users and paths hold only what that test did.
     */
    private AccountServer server;
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; url() gives the address the app is pointed at.
        server = AccountServer.start(0);
        Properties hosts = new Properties();
        hosts.setProperty("host", server.url());
        hosts.setProperty("equity_host", server.url());
        // The properties are replaced wholesale, so both host keys point at the local server.
        GlobalConfig.getInstance(context).properties = hosts;
        // Static login state is cleared so each test starts logged out, as the first isLogin
        // checks expect.
        DbProvider.loggedIn = null;
        PhoneLoginCodeHandler.INSTANCE.setLoginApi(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity registers the channel, so every call goes through this activity's executor.
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() throws Exception {
        // Lets the start-up's OAID fetch reach its 2 s timeout inside this test, so no fetch stays in progress.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        server.stop();
    }

    @Test
    public void anonymousLoginAndIsLogin() {
        assertEquals(false, call("Account_Login#isLogin", null));
        // Code 103 ends the wait, and the stream reports 100, 102 and 101 before it, in that
        // order.
        DartExecutor.Events events = stream("Account_Login#anonymousLogin", null, "loginResultProtocolCode", 103);
        assertEquals(List.of(100, 102, 101, 103), codes(events, "loginResultProtocolCode"));
        Map<?, ?> account = (Map<?, ?>) last(events).get("loginAccount");
        // The uid is one the server created, so the login really went through it.
        assertTrue(server.users.containsKey((String) account.get("uid")));
        // 11 is the login type the anonymous login reports.
        assertEquals(11, account.get("loginType"));
        assertEquals(true, call("Account_Login#isLogin", null));
    }

    /**
     * FileDigest's digest name is a blanked string, so the account cannot sign (CookieCodec needs
     * md5(uid)): every signed call goes out without a cookie and the server refuses it (401).
     */
    @Test
    public void phoneLoginWithItsErrorPaths() {
        Map<String, Object> code = new HashMap<>();
        code.put("phoneVerifyCode", "123456");
        // Verifying before any code was requested fails with an error starting with 20003; errors
        // arrive as strings beginning with a code and a colon.
        assertTrue(stream("Account_Login#phoneLoginVerifyCode", code, null, 0).errors.get(0).startsWith("20003:"));
        Map<String, Object> phone = new HashMap<>();
        phone.put("phoneNumber", "13800000000");
        phone.put("phoneCountryCode", "");
        // An empty country code fails with an error whose code part is null.
        assertTrue(stream("Account_Login#phoneLoginGetVerifyCode", phone, null, 0).errors.get(0).startsWith("null:"));
        code.put("phoneVerifyCode", "");
        // An empty verify code fails with 20002.
        assertTrue(stream("Account_Login#phoneLoginVerifyCode", code, null, 0).errors.get(0).startsWith("20002:"));

        phone.put("phoneCountryCode", "86");
        // With a country code the request goes through with 100, 102, 101 and 103, and the server
        // then holds a code for that number.
        DartExecutor.Events asked = stream("Account_Login#phoneLoginGetVerifyCode", phone, "loginResultProtocolCode", 103);
        assertEquals(List.of(100, 102, 101, 103), codes(asked, "loginResultProtocolCode"));
        assertNotNull(server.verifyCodeFor("13800000000"));
        // Requesting a code does not log in.
        assertEquals(false, call("Account_Login#isLogin", null));
        code.put("phoneVerifyCode", server.verifyCodeFor("13800000000"));
        // The wait runs until 104, and the last event carries errCode 401; the account stays
        // logged out.
        DartExecutor.Events verified = stream("Account_Login#phoneLoginVerifyCode", code, "loginResultProtocolCode", 104);
        assertEquals(401, last(verified).get("errCode"));
        assertEquals(false, call("Account_Login#isLogin", null));
    }

    @Test
    public void wechatAndQuickLoginThroughTheirSignIns() {
        Map<?, ?> wechat = (Map<?, ?>) event("Account_Login#wechatLogin", null, "loginResultProtocolCode", 103).get("loginAccount");
        // 9 and 15 are the login types reported for WeChat and quick login.
        assertEquals(9, wechat.get("loginType"));
        Map<?, ?> quick = (Map<?, ?>) event("Account_Login#quickLogin", null, "loginResultProtocolCode", 103).get("loginAccount");
        assertEquals(15, quick.get("loginType"));
        // Quick login ran last, so getAccount returns its uid: a new login replaces the stored
        // account.
        assertEquals(quick.get("uid"), ((Map<?, ?>) call("Account_Other#getAccount", null)).get("uid"));
    }

    @Test
    public void logoutAndDestroyUser() {
        // Without an account, both logout and destroyUser end with 103 and errCode -4116.
        assertEquals(-4116, event("Account_Login#logout", null, "logoutResultProtocolCode", 103).get("errCode"));
        assertEquals(-4116, event("Account_Login#destroyUser", null, "logoutResultProtocolCode", 103).get("errCode"));

        anonymousLogin();
        DartExecutor.Events logout = stream("Account_Login#logout", null, "logoutResultProtocolCode", 101);
        // A successful logout ends at 101 rather than 103 and closes its stream.
        assertEquals(List.of(100, 102, 101), codes(logout, "logoutResultProtocolCode"));
        assertTrue(logout.ended);
        assertEquals(false, call("Account_Login#isLogin", null));

        String uid = anonymousLogin();
        // After a fresh login destroyUser ends with 401, and the user stays both on the server and
        // locally, as the next lines check.
        assertEquals(401, event("Account_Login#destroyUser", null, "logoutResultProtocolCode", 103).get("errCode"));
        assertTrue(server.users.containsKey(uid));
        assertEquals(uid, ((Map<?, ?>) call("Account_Other#getAccount", null)).get("uid"));
    }

    @Test
    public void redeemCodeChecksTheCodeAndTheServerRefuses() {
        // An empty code gives 10000 and a code like AB-12 gives 10006.
        assertEquals(10000, last(redeem("")).get("errCode"));
        assertEquals(10006, last(redeem("AB-12")).get("errCode"));
        // Once the server accepts ABC123 the request reaches /stream/apply/equity, yet the answer
        // still carries errCode -1.
        server.allowRedeemCode("ABC123");
        assertEquals(-1, last(redeem("ABC123")).get("errCode"));
        assertTrue(server.paths.contains("/stream/apply/equity"));
    }

    @Test
    public void equityCallsReportAnErrorWithoutAccountAndWhenTheCookieCannotBeSigned() {
        // Without an account, checkEquity ends with errCode -1.
        DartExecutor.Events events = stream("Account_Equity#checkEquity", null, "protocolCode", 103);
        assertEquals(-1, last(events).get("errCode"));

        anonymousLogin();
        assertEquals(-1, last(stream("Account_Equity#checkEquity", null, "protocolCode", 103)).get("errCode"));
        assertEquals(-1, last(redeem("XYZ789")).get("errCode"));
        // After login neither equity call reaches the server's equity path.
        assertFalse(server.paths.contains("/stream/apply/equity"));
    }

    @Test
    public void accountCookieAndProfile() throws Exception {
        String uid = anonymousLogin();
        assertEquals(uid, ((Map<?, ?>) call("Account_Other#getAccount", null)).get("uid"));
        Map<String, Object> query = new HashMap<>();
        query.put("a", "1");
        // getCookie for this query answers null for the anonymous account.
        assertNull(call("Account_Other#getCookie", query));

        assertEquals(401, event("Account_Other#getUserInfo", null, "protocolCode", 103).get("errCode"));
        Map<String, Object> profile = new HashMap<>();
        profile.put("nickname", "Neo");
        assertEquals(401, event("Account_Other#updateUserInfo", profile, "protocolCode", 103).get("errCode"));
        // The refused update leaves the locally stored nickname equal to the server's.
        assertEquals(server.users.get(uid).nickname, AccountManager.queryAccount(context).nickName);

        // A temporary file supplies the picture path; the upload ends with -1 and never reaches
        // /user/pic.
        File picture = File.createTempFile("avatar", ".png");
        Map<String, Object> avatar = new HashMap<>();
        avatar.put("path", picture.getPath());
        assertEquals(-1, event("Account_Other#uploadUserAvatar", avatar, "protocolCode", 103).get("errCode"));
        assertFalse(server.paths.contains("/user/pic"));
    }

    @Test
    public void accountManagerCallsAndLoginStatistics() throws Exception {
        // Collects the parameter bundles of every tracked login event, in order.
        List<Bundle> events = new ArrayList<>();
        LoginStats.accountSdk = new EventTracker("ACCOUNT") {
            @Override
            public void trackEvent(int eventId, Bundle params) {
                // Every login statistics event must carry this one event id.
                assertEquals(84058229, eventId);
                events.add(params);
            }
        };
        // Puts a threshold of 1 under key 100 in the sampling gate's cache; the finally block
        // removes it again.
        app.device.SamplingGate.thresholdCache.put("100", 1);
        // The current bridge is saved so the replacement can delegate to it and the finally block
        // can restore it.
        SdkRegistry.ServiceBridge bridge = SdkRegistry.bridge;
        SdkRegistry.bridge = new SdkRegistry.ServiceBridge() {
            public void subscribe(SdkFacade.DataCallback callback, String... keys) { }
            public void register(SdkFacade.RefreshCallback callback, String... keys) { }
            // Lookups fall through to the saved bridge, or return the default when no bridge was
            // set.
            public String resolve(String name, String key, String def) { return bridge == null ? def : bridge.resolve(name, key, def); }
            // An empty sampling percentage counts as the default 1.
            public String resolveDefault(String key, String def) {
                return "oHWKO8h".equals(key) ? "" : bridge == null ? def : bridge.resolveDefault(key, def);
            }
        };
        // The finally block puts back the tracker, the cache entry and the bridge, because they
        // are static and other tests would see them.
        try {
            registerAndReport(events);
        } finally {
            LoginStats.accountSdk = null;
            app.device.SamplingGate.thresholdCache.remove("100");
            SdkRegistry.bridge = bridge;
        }
    }

    private void registerAndReport(List<Bundle> events) throws CodedException {
        List<Account> registered = new ArrayList<>();
        // With setUp having cleared the login, the listener is expected to get onSuccess with the
        // newly registered account.
        AccountManager.registerIfAbsent(context, new LoginListener() {
            public void onLoginFailed(int code, String msg) { }
            public void onPreLogin(int type) { }
            public void onSuccess(Account account) { registered.add(account); }
            public void onPrepareFinish() { }
            public void onPrePrepare(int type) { }
        });
        // Registration finishes asynchronously, so the test waits for onSuccess.
        await(() -> !registered.isEmpty());
        assertTrue(AccountManager.isLoggedIn(context));
        assertEquals(registered.get(0).uid, AccountManager.queryAccount(context).uid);
        // The first event marks the start, and the second marks success and carries the account's
        // supaNo.
        assertEquals("start", events.get(0).getString("action_s"));
        assertEquals("success", events.get(1).getString("result_s"));
        assertEquals(registered.get(0).supaNo, events.get(1).getString("supano_s"));
        // A WeChat login given neither bundle nor listener ends at once.
        LoginHandler.LoginFactory.createHandler(new login.ApplicationContext(context), 9).login(null, null);
        try {
            // createHandler must throw CodedException carrying code 1.
            LoginHandler.LoginFactory.createHandler(new login.ApplicationContext(context), 1);
            throw new AssertionError("type 1 is no login type");
        } catch (CodedException e) {
            assertEquals(1, e.code);
        }
    }

    // ---- the Dart side ----

    private String anonymousLogin() {
        // Logs in anonymously and returns the new uid, for tests that need an account first.
        DartExecutor.Events events = stream("Account_Login#anonymousLogin", null, "loginResultProtocolCode", 103);
        return (String) ((Map<?, ?>) last(events).get("loginAccount")).get("uid");
    }

    private DartExecutor.Events redeem(String code) {
        Map<String, Object> args = new HashMap<>();
        args.put("equityCode", code);
        // -1 waits for the first event of any kind, since redeem answers with several different
        // codes.
        return stream("Account_Equity#redeemCode", args, "protocolCode", -1);
    }

    private Object call(String method, Map<String, Object> args) {
        // The reply fills in when the handler answers, so the test waits until done is set.
        DartExecutor.Reply reply = dart.callMethod(CHANNEL, method, args);
        await(() -> reply.done);
        // Fails with the error code as the message when the handler answered with an error.
        assertNull(reply.errorMessage, reply.errorCode);
        assertFalse(method, reply.notImplemented);
        return reply.value;
    }

    /**
     * Asks for the method's event channel and listens on it until an event with key == code
     * arrives (any event for code -1, an error for a null key).
     */
    private DartExecutor.Events stream(String method, Map<String, Object> args, String key, int code) {
        // Every stream method is called with loginCode 1 and answers with the name of an event
        // channel; the real arguments are passed with listen.
        Map<String, Object> loginCode = new HashMap<>();
        loginCode.put("loginCode", 1);
        String name = (String) call(method, loginCode);
        assertNotNull(name);
        DartExecutor.Events events = dart.listen(name, args);
        // The wait returns as soon as the condition holds, so values holds the events received up
        // to then.
        await(() -> key == null ? !events.errors.isEmpty()
                : events.values.stream().anyMatch(v -> code == -1 || Integer.valueOf(code).equals(((Map<?, ?>) v).get(key))));
        return events;
    }

    /** The first event whose key equals code on the method's stream. */
    private Map<?, ?> event(String method, Map<String, Object> args, String key, int code) {
        for (Object value : stream(method, args, key, code).values) {
            // Events that lack the key give null, so they never match.
            if (Integer.valueOf(code).equals(((Map<?, ?>) value).get(key))) {
                return (Map<?, ?>) value;
            }
        }
        throw new AssertionError(method);
    }

    private static Map<?, ?> last(DartExecutor.Events events) {
        // Returns the latest event received so far; after stream() that event is at or after the
        // awaited one.
        return (Map<?, ?>) events.values.get(events.values.size() - 1);
    }

    private static List<Object> codes(DartExecutor.Events events, String key) {
        List<Object> codes = new ArrayList<>();
        for (Object value : events.values) {
            // Adds null for events without the key, keeping one entry per event in arrival order.
            codes.add(((Map<?, ?>) value).get(key));
        }
        return codes;
    }

    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The check runs on every pass, so a timeout fails with "timed out" instead of a
            // later, less clear assertion.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A short sleep lets background threads make progress between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure.
                throw new AssertionError(e);
            }
        }
    }
}
