/*
 * Runs one sync against the loopback server and checks three things: the auth-check request on
 * /v6/a/c is made exactly once, the PrefStore long key_p_a_c ends at 0, and
 * SdkFacade.isAuthorized() stays false.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.SdkFacade;
import app.core3.PrefStore;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.auth")
public class AuthCheckTest {
    @Test
    public void authCheckReplyKeepsTheActivatedFlagOff() throws Exception {
        try (ConfigServer server = RcSupport.startServer()) {
            RcSupport.sync();

            // -1 is this test's own default for a missing key, so the wait ends once the reply has
            // written any value.
            RcSupport.await(() -> PrefStore.getLong3("key_p_a_c", -1) != -1);
            assertEquals(1, server.received("/v6/a/c").size());
            assertEquals(0, PrefStore.getLong3("key_p_a_c", -1));
            assertFalse(SdkFacade.isAuthorized());
        }
    }
}
