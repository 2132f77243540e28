/*
 * Checks what the app's own start sets up, without the loopback server. After CloudManager reports
 * ready, the LocalStore database must hold tables m_t, a, aa, f and exp, and SdkRegistry must have
 * a token provider. A broadcast for a file name must reach a listener registered through
 * SdkFacade. A .prop file that is both on disk and listed in table f must be loaded into
 * ExperimentCache.propertyCache by CloudManager.doInit.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.SdkFacade;
import app.core2.SdkRegistry;
import app.experiment.ExperimentCache;
import app.experiment.LocalStore;
import cache.CloudManager;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.boot")
public class BootstrapTest {
    @Test
    public void appStartOpensTheStoreRegistersReceiversAndLoadsStoredPropFiles() throws Exception {
        RcSupport.await(() -> CloudManager.ready.get());
        Context context = RuntimeEnvironment.getApplication();

        List<String> tables = new ArrayList<>();
        SQLiteDatabase db = LocalStore.dbHelper.openReadable();
        // Lists every table; containsAll below still passes if the app creates more tables than
        // the five named.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        assertTrue(tables.containsAll(java.util.Arrays.asList("m_t", "a", "aa", "f", "exp")));
        assertNotNull(SdkRegistry.getTokenProvider());

        // The file-changed broadcast reaches a key listener subscribed through SdkFacade.
        List<String> changed = new CopyOnWriteArrayList<>();
        SdkFacade.register(changed::add, "boot.prop");
        CloudManager.broadcastString("boot.prop");
        RcSupport.await(() -> changed.contains("boot.prop"));

        // A stored .prop file is loaded into the cache by the start's preload.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "boot.prop"))) {
            writer.write("mode=on\n");
        }
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("f_n", "boot.prop");
        row.put("v_c", 1);
        LocalStore.dbHelper.openWritable().insert("f", null, row);
        CloudManager.INSTANCE.doInit(false);
        // Asserted without await, so doInit(false) must have loaded the file into the cache before
        // it returns.
        assertEquals("on", ExperimentCache.propertyCache.get("boot.prop").getProperty("mode"));
    }
}
