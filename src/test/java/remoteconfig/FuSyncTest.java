/*
 * Checks the inline file updates from a single /v6/f/u reply. A signed file is written and
 * readable through getAssetProperty, and a forged one is never written. A third fails because a
 * folder blocks its target path. Each file's LocalStore record must end at 64 when kept and 128
 * when not, and the receiver registered beforehand must get a status broadcast whose success extra
 * is true.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.SdkFacade;
import app.experiment.LocalStore;
import configserver.ConfigServer;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.fu")
public class FuSyncTest {
    @Test
    public void fuReplyWritesSignedFilesOnlyAndBroadcastsStatus() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> status = new CopyOnWriteArrayList<>();
        // Registered before the server starts and the sync runs, so the status broadcast cannot be
        // sent before anyone listens.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                status.add(intent);
            }
        }, new IntentFilter(BroadcastHelper.ACTION_STATUS));
        try (ConfigServer server = RcSupport.startServer()) {
            server.putInlineFile("fu_ok.prop", Collections.singletonMap("speed", "7"), true);
            server.putInlineFile("fu_forged.prop", Collections.singletonMap("speed", "9"), false);
            // A folder in its place stops the move into place: that record is failed, not saved.
            File blocked = new File(context.getFilesDir(), "fu_blocked.prop");
            // The child entry keeps the folder non-empty, so the incoming file cannot simply take
            // its place.
            new File(blocked, "in").mkdirs();
            server.putInlineFile("fu_blocked.prop", Collections.singletonMap("speed", "8"), true);
            RcSupport.sync();

            RcSupport.await(() -> new File(context.getFilesDir(), "fu_ok.prop").exists() && !status.isEmpty());
            assertEquals(1, server.received("/v6/f/u").size());
            assertEquals("7", SdkFacade.getAssetProperty("fu_ok.prop", "speed", "0"));
            assertFalse(new File(context.getFilesDir(), "fu_forged.prop").exists());
            RcSupport.await(() -> LocalStore.findFile("fu_ok.prop").status == 64);
            assertEquals(128, LocalStore.findFile("fu_forged.prop").status);
            // Waits for either final status, then asserts 128, so a wrong 64 fails at once instead
            // of timing out.
            RcSupport.await(() -> LocalStore.findFile("fu_blocked.prop").status >= 64);
            assertEquals(128, LocalStore.findFile("fu_blocked.prop").status);
            assertTrue(status.get(0).getBooleanExtra("success", false));
        }
    }
}
