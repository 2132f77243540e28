/*
 * Robolectric tests for loading an asset blob and for reading app identity and label. The
 * FlatBuffers helper writes the six config strings in slot order, and the support helpers write
 * them into an app file that AssetLoader then reads back. The label test changes the package's
 * ApplicationInfo through the shadow package manager to switch between a resource label and a text
 * label.
 */
package analytics;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.google.flatbuffers.FlatBufferBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.corelab.fornax.Fornax;

import app.assets.AssetLoader;
import app.config.AppConfig;
import app.metrics2.AppInfo;
import app.util.AppInstall;

import static analytics.AnalyticsTestSupport.blob;
import static analytics.AnalyticsTestSupport.writeFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Asset blobs (AssetLoader) and the app identity AppInfo builds. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAssetsTest {

    /**
     * Creates every string before startTable, since the builder can't add strings while a table is
     * open. Each string then goes into the slot matching its position, so the first argument lands
     * in slot 0.
     */
    private static byte[] appConfig(String... fields) {
        FlatBufferBuilder builder = new FlatBufferBuilder();
        int[] offsets = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            offsets[i] = builder.createString(fields[i]);
        }
        builder.startTable(fields.length);
        for (int i = 0; i < fields.length; i++) {
            builder.addOffset(i, offsets[i], 0);
        }
        builder.finish(builder.endTable());
        return builder.sizedByteArray();
    }

    @Test
    public void blobIsReadWhenItsCrcMatchesOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Six fields, so slots 0 to 5 are filled. The test checks the first and the last.
        byte[] config = appConfig("id-1", "name-1", "channel-1", "alt-id", "alt-name", "alt-channel");
        writeFile(app, "identity_blob", blob(config, 3, true));
        AppConfig parsed = AppConfig.parse(AssetLoader.loadBuffer(app, "identity_blob"));
        assertEquals("id-1", parsed.getAppId());
        assertEquals("alt-channel", parsed.getAltChannel());

        // The same config written with false as the last blob argument makes loadBuffer return
        // null, which the test name ties to a CRC that doesn't match.
        writeFile(app, "identity_blob", blob(config, 3, false));
        assertNull(AssetLoader.loadBuffer(app, "identity_blob"));
    }

    @Test
    public void identityFallsBackToTheAppsProvider() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty Fornax.Info supplies no identity, so both appId and appName are expected to be
        // the package name.
        AppInfo info = new AppInfo(app, new Fornax.Info());
        assertEquals(app.getPackageName(), info.appId);
        assertEquals(app.getPackageName(), info.appName);
    }

    @Test
    public void appLabelIsReadAsResourceOrAsText() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("AiStran", AppInstall.getAppLabel(app));
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // With labelRes set to 0, getAppLabel has to use the plain text label instead of a
        // resource.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Text label";
        assertEquals("Text label", AppInstall.getAppLabel(app));
    }
}
