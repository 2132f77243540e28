package app.prompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import app.config.ActionConfig;
import task.TaskStore;
import upgrade.UpdateServer;

/** The offer check of the app's own start, with the update server where the shipped setting points. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeOfferStartTest {
    static UpdateServer server;

    @BeforeClass
    public static void startTheUpdateServerOnTheShippedPort() throws Exception {
        server = new UpdateServer(18081);
        server.publish("com.telvano.aistran", 1000, new byte[]{1, 2, 3},
                UpgradeJobsTest.offer(ActionConfig.ACTION_APP_INSTALL, 0, 0));
    }

    @AfterClass
    public static void stopTheUpdateServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void appStartFetchesStoresAndNotifiesTheOffer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        UpgradeJobsTest.await(() -> shadowOf(nm).getAllNotifications().size() == 1);

        assertNotNull(TaskStore.loadTask(app, app.getPackageName()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Update ready", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationActions.inActionName(app.getPackageName()), click.getAction());
        assertEquals(1000, ActionConfig.fromIntent(click).versionCode);
        assertEquals(NotificationActions.rnoActionName(app.getPackageName()), shadowOf(n.deleteIntent).getSavedIntent().getAction());
        // an earlier test's start may still have its offer check queued, so only the paths are compared
        assertEquals(Set.of("/offer"), new HashSet<>(server.paths));
    }
}
