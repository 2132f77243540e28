/*
 * Runs the app's start under Robolectric and checks what it wires up: SdkFacade holds App as its
 * context, and MainActivity's Flutter engine has four method channels. It also checks that the
 * cloud object shares MainActivity's method channel. A second test pushes a cloud attribute update
 * through App on the main thread and reads the message that reached Dart.
 */
package com.telvano.aistran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import app.core.SdkFacade;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/** The app's start as the README's start command runs it: App, then MainActivity and its engine. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appAndMainActivityStartWithTheirChannels() {
        // Robolectric creates the manifest's application before the test, so the cast holds only
        // if App is that class, and its start-up has already run.
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, SdkFacade.getContext());
        assertEquals("com.telvano.aistran", SdkFacade.getChannel());
        // The channel name and version code 15 are the values the test expects the start to have
        // handed to SdkFacade.
        assertEquals(15, SdkFacade.getVersionCode());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        for (String channel : new String[]{"com.telvano.aistran/audio_switcher",
                "com.telvano.aistran/moto_audio", "com.telvano.aistran/app", "plugins.flutter.io/pandora_account"}) {
            assertTrue(channel, dart.hasChannel(channel));
            System.out.println("started channel " + channel);
        }
        // Both must be the very same channel object, so cloud messages go out on the activity's
        // channel.
        assertSame(MainActivity.getMethodChannel(), app.getCloud().getChannel());
        System.out.println("started " + app.getClass().getName() + " and " + activity.getClass().getName());
    }

    @Test
    public void cloudAttributeUpdateReachesDart() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

        Map<String, String> attributes = Collections.singletonMap("k", "v");
        // The update is posted to the main handler and runs only when the main looper is idled on
        // the next line.
        app.mainHandler.post(() -> app.notifyAttributeUpdate("main", attributes));
        shadowOf(Looper.getMainLooper()).idle();

        // sentToDart lists channel-and-call entries in send order, so the last one is the update's
        // message. Its argument is a JSON string holding the module and the attributes map.
        MethodCall call = dart.sentToDart.get(dart.sentToDart.size() - 1).getValue();
        assertEquals("onCloudAttributeUpdate", call.method);
        JSONObject json = new JSONObject((String) call.arguments);
        assertEquals("main", json.getString("module"));
        assertEquals("v", json.getJSONObject("attributes").getString("k"));
    }
}
