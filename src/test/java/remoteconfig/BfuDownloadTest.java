/*
 * Serves two download files with the same body, one without an md5 and one with it, plus a switch
 * entry, then runs a sync and waits for both file records to reach their final status. It then
 * checks which file landed in the files dir and that /p/d/f/u/v2 was requested exactly once. It
 * also checks that the switch value reached ExperimentCache under swmodule_m_b_a.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.experiment.LocalStore;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.bfu")
public class BfuDownloadTest {
    /**
     * FileDigest's algorithm name is a hidden (blank) string, so the app computes no digest: a file
     * sent without md5 ends 64, one whose md5 is declared ends 128 and is not kept.
     */
    @Test
    public void bfuFilesDownloadAndEndInStatus64Or128() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] body = "level=2\n".getBytes(StandardCharsets.UTF_8);
        try (ConfigServer server = RcSupport.startServer()) {
            server.putDownloadFile("bg_plain.prop", body, null, true);
            server.putDownloadFile("bg_checked.prop", body, ConfigServer.md5Hex(body), true);
            server.putSwitches("3,7", Collections.singletonMap("sw", 1));
            RcSupport.sync();

            // status() gives 0 until a record exists, so this one wait covers both the record
            // being inserted and each file reaching its final status.
            RcSupport.await(() -> status("bg_plain.prop") == 64 && status("bg_checked.prop") == 128);
            assertTrue(new File(context.getFilesDir(), "bg_plain.prop").exists());
            assertFalse(new File(context.getFilesDir(), "bg_checked.prop").exists());
            assertEquals(1, server.received("/p/d/f/u/v2").size());
            assertEquals("1", app.experiment.ExperimentCache.getExperimentString("swmodule_m_b_a", null));
        }
    }

    private static int status(String name) {
        app.experiment.FileRecord record = LocalStore.findFile(name);
        return record == null ? 0 : record.status;
    }
}
