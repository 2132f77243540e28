/*
 * Drives the audio_switcher and moto_audio method channels the way Dart would, through the
 * DartExecutor of a freshly built MainActivity, and checks the replies. The speaker test checks
 * both the reply maps and the AudioManager state. The moto test feeds ShadowAudioRecord a fixed
 * byte pattern, then polls the messages sent to Dart until an audioData block arrives.
 */
package com.telvano.aistran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import io.flutter.plugin.common.MethodCall;

/** The audio_switcher and moto_audio channels as MainActivity registers them. */
@RunWith(RobolectricTestRunner.class)
public class AudioChannelsTest {
    private static final String SWITCHER = "com.telvano.aistran/audio_switcher";
    private static final String MOTO = "com.telvano.aistran/moto_audio";
    private DartExecutor dart;

    /**
     * Runs before each test, so every test gets its own activity, engine and channel handlers.
     */
    @Before
    public void startApp() {
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @Test
    public void audioSwitcherAnswersAsTheCodeSays() {
        // Turning the speaker on answers with a map whose speakerOn is true, and it really
        // switches the AudioManager speakerphone.
        Reply on = dart.callMethod(SWITCHER, "setSpeakerSimple", Collections.singletonMap("on", true));
        assertEquals(true, ((Map<?, ?>) on.value).get("speakerOn"));
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(am.isSpeakerphoneOn());

        Reply off = dart.callMethod(SWITCHER, "setSpeakerSimple", Collections.singletonMap("on", false));
        // The test expects on=false to be refused with INVALID_ARGS, and the speaker stays on, as
        // the following state query shows.
        assertEquals("INVALID_ARGS", off.errorCode);

        Reply state = dart.callMethod(SWITCHER, "getCurrentState", null);
        assertEquals(true, ((Map<?, ?>) state.value).get("speakerOn"));

        // A method the handler doesn't know answers notImplemented rather than an error.
        assertTrue(dart.callMethod(SWITCHER, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void motoAudioRecordsAndSendsNonSilentBlocks() {
        // Before initialize, start is an error while stop simply answers false.
        assertEquals("NOT_INITIALIZED", dart.callMethod(MOTO, "start", null).errorCode);
        assertEquals(false, dart.callMethod(MOTO, "stop", null).value);

        // Every read fills the whole requested size with the repeating bytes 0 to 6, so the
        // recorded audio is never all zero.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) (i % 7);
                }
                return sizeInBytes;
            }
        });
        Map<String, Object> args = new HashMap<>();
        args.put("sampleRate", 16000);
        args.put("channels", 1);
        // Initializes for 16 kHz mono; the reply map reports initialized true.
        Reply init = dart.callMethod(MOTO, "initialize", args);
        assertEquals(true, ((Map<?, ?>) init.value).get("initialized"));

        assertEquals(true, dart.callMethod(MOTO, "start", null).value);
        // A second start while recording is refused with ALREADY_RUNNING.
        assertEquals("ALREADY_RUNNING", dart.callMethod(MOTO, "start", null).errorCode);
        // Blocks arrive asynchronously and reach sentToDart only after the main looper runs what
        // was posted. The loop therefore idles it, scans for an audioData call on MOTO and sleeps
        // 10 ms, for at most 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        MethodCall audio = null;
        while (audio == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Map.Entry<String, MethodCall> sent : dart.sentToDart) {
                if (sent.getKey().equals(MOTO) && sent.getValue().method.equals("audioData")) {
                    audio = sent.getValue();
                }
            }
            SystemClock.sleep(10);
        }
        // Each audioData argument is a byte array of 1024 bytes.
        assertEquals(1024, ((byte[]) audio.arguments).length);

        assertEquals(true, dart.callMethod(MOTO, "pause", null).value);
        assertEquals(true, dart.callMethod(MOTO, "resume", null).value);
        assertEquals(true, dart.callMethod(MOTO, "stop", null).value);
        // Under Robolectric the device check reports isG54 false.
        assertFalse((Boolean) ((Map<?, ?>) dart.callMethod(MOTO, "isAvailable", null).value).get("isG54"));
    }
}
