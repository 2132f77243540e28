/*
 * Exercises the read side with no server. It writes two rows into table a for module main and a
 * look.prop file into the files dir. It then checks integer parsing with defaults, the default
 * fallbacks of getConfig and getAssetProperty, that PrefStore keeps a put made before a reload,
 * and that CsnConfig gives values once an activation time is stored.
 */
package remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import app.core.SdkFacade;
import app.core3.PrefStore;
import app.csn.CsnConfig;
import app.experiment.ExperimentCache;
import app.experiment.LocalStore;
import cache.CloudManager;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sandbox.lookup")
public class ConfigLookupTest {
    @Test
    public void lookupsReadStoredValuesFilesAndAssetsWithDefaultsOnBadValues() throws Exception {
        RcSupport.await(() -> CloudManager.ready.get());
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = LocalStore.dbHelper.openWritable();
        db.insert("a", null, value("count", "12"));
        // "x" is not an integer, so getExperimentInt below must answer with its default 4 rather
        // than fail.
        db.insert("a", null, value("ratio", "x"));
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "look.prop"))) {
            // The file starts with a byte-order mark; limit still reading as 5 below means the
            // lookup gets past it.
            writer.write("\uFEFFlimit=5\n");
        }

        assertEquals(12, ExperimentCache.getExperimentInt("count", 0));
        assertEquals(4, ExperimentCache.getExperimentInt("ratio", 4));
        assertEquals("fallback", SdkFacade.getConfig("absent", "fallback"));
        assertEquals("5", SdkFacade.getAssetProperty("look.prop", "limit", "0"));
        assertEquals("0", SdkFacade.getAssetProperty("look.prop", "other", "0"));
        assertEquals("http://127.0.0.1:18080/", SdkFacade.getAssetProperty("a_global.prop", "host", null));
        // No look.txt exists here, so the given default d must come back.
        assertEquals("d", SdkFacade.getAssetProperty("look.txt", "limit", "d"));

        // PrefStore: a put just before a reload of its file outlives the reload, and a stored
        // activation time (a long) reads as set.
        PrefStore.PrefFileCache prefs = PrefStore.inst.getPrefCache();
        PrefStore.putString("look_a", "1");
        prefs.writeFile();
        PrefStore.putString("look_b", "2");
        // look_b was put after writeFile, so when the reload starts only the in-memory copy holds
        // it.
        prefs.startLoadThread();
        assertEquals("2", PrefStore.getString("look_b", ""));
        PrefStore.putLong("nrf_act_u_csn_ud", 1700000000000L);
        assertNotNull(CsnConfig.getCsnValues());
    }

    private static ContentValues value(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("m_n", "main");
        row.put("k", key);
        row.put("v", value);
        row.put("u_t", 1L);
        return row;
    }
}
