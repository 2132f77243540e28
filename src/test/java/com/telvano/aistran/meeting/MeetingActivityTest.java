/*
 * Tests MeetingActivity as Dart starts it: a start_record_meeting call on the app channel makes
 * MainActivity start the screen. The test builds that intent into a real activity with the record
 * permission granted or denied. It then drives the speech SDK callbacks through meeting.nui and
 * checks the per-speaker rows in stackView. It also covers finishing with the complete button,
 * leaving with back, a refused permission and a failed initialize. Waits poll the main looper
 * because start-up and results reach the screen through posted work.
 */
package com.telvano.aistran.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.idst.nui.Constants.NuiEvent;
import com.telvano.aistran.MainActivity;
import com.telvano.aistran.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

/** The meeting screen, started from the app channel as Dart starts it. */
@RunWith(RobolectricTestRunner.class)
public class MeetingActivityTest {

    /**
     * Builds a recognizer result in the JSON shape the screen parses: payload.result is the text,
     * payload.speaker_no the speaker, and words is empty.
     */
    private static String result(int speaker, String text) {
        return "{\"header\":{},\"payload\":{\"result\":\"" + text + "\",\"speaker_no\":" + speaker + ",\"words\":[]}}";
    }

    /**
     * Idles the main looper and sleeps 5 ms until the condition holds, for at most 5 s. It then
     * asserts the condition, so a timeout fails here rather than in a later assertion.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String person(LinearLayout stack, int row) {
        // Reads the speaker label of a row; rows are stackView's children in the order they were
        // added.
        return ((TextView) stack.getChildAt(row).findViewById(R.id.tv_person)).getText().toString();
    }

    private ActivityController<MeetingActivity> startFromDart(DartExecutor dart, MainActivity main, String url, boolean grant) {
        Map<String, Object> args = new HashMap<>();
        args.put("meetingId", "m1");
        args.put("url", url);
        // The call answers true, and as the next line checks, it makes MainActivity start
        // MeetingActivity.
        assertEquals(true, dart.callMethod("com.telvano.aistran/app", "start_record_meeting", args).value);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MeetingActivity.class.getName(), intent.getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        // The permission is set before the activity is built, so the check made during its
        // start-up already sees the answer.
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // setup() runs the activity through create, start and resume, so its start-up work has
        // begun when this returns.
        return Robolectric.buildActivity(MeetingActivity.class, intent).setup();
    }

    @Test
    public void recognisedSentencesAreListedBySpeakerAndCompleteTellsDart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        MeetingActivity meeting = startFromDart(dart, main, "ws://127.0.0.1/asr", true).get();
        // Initialisation finishes asynchronously; recording is expected only once isInit is set
        // and the dialog is active.
        await(() -> meeting.isInit && meeting.nui.isDialogActive());
        assertTrue(meeting.recording);

        // A partial result opens a row, and the first speaker gets the label 发言人1 whatever its
        // speaker_no (here 7).
        meeting.nui.serviceResult(NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0, result(7, "大家"));
        assertEquals(1, meeting.stackView.getChildCount());
        assertEquals("发言人1", person(meeting.stackView, 0));

        // The sentence end for the same speaker 7 updates that row instead of adding one.
        meeting.nui.serviceResult(NuiEvent.EVENT_SENTENCE_END, 0, result(7, "大家好"));
        meeting.nui.serviceResult(NuiEvent.EVENT_ASR_PARTIAL_RESULT, 0, result(3, "开始"));
        // Here speaker_no is 0 with a words entry. The test expects speakerId 3 to be used, so
        // this final text lands in the row speaker 3's partial opened.
        meeting.nui.serviceResult(NuiEvent.EVENT_SENTENCE_END, 0,
                "{\"payload\":{\"result\":\"开始吧\",\"speaker_no\":0,\"words\":[{\"speakerId\":3}]}}");
        // Text that is not JSON is expected to be ignored and to add no row.
        meeting.nui.serviceResult(NuiEvent.EVENT_SENTENCE_END, 0, "not json");
        assertEquals(2, meeting.stackView.getChildCount());
        assertEquals("发言人1", person(meeting.stackView, 0));
        // Labels number speakers by first appearance: speaker 7 became 发言人1 and speaker 3 became
        // 发言人2.
        assertEquals("发言人2", person(meeting.stackView, 1));
        assertEquals("开始吧", ((TextView) meeting.stackView.getChildAt(1).findViewById(R.id.tv_content)).getText().toString());

        // Complete is expected to send stop_record_meeting with the meeting id to Dart, finish the
        // activity and stop recording, as the next lines check.
        meeting.llComplete.performClick();
        MethodCall stop = dart.sentToDart.get(dart.sentToDart.size() - 1).getValue();
        assertEquals("stop_record_meeting", stop.method);
        assertEquals("m1", stop.arguments);
        assertTrue(meeting.isFinishing());
        assertFalse(meeting.recording);
    }

    @Test
    public void leavingWithBackStopsTheDialogAndReleasesTheRecorder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<MeetingActivity> screen =
                startFromDart(main.getFlutterEngine().getDartExecutor(), main, "ws://127.0.0.1/asr", true);
        MeetingActivity meeting = screen.get();
        // Waits until the recorder is actually recording, so the back press has something to stop
        // and release.
        await(() -> meeting.isInit && meeting.audioRecord != null
                && meeting.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        // The reference is kept because the test checks this same recorder after the activity has
        // gone.
        AudioRecord recorder = meeting.audioRecord;

        meeting.onBackPressed();
        // Runs the remaining lifecycle through destroy, as leaving the screen would.
        screen.pause().stop().destroy();
        assertFalse(meeting.recording);
        // A released AudioRecord reports STATE_UNINITIALIZED, so this shows the recorder was
        // released and not only stopped.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void deniedPermissionShowsAToast() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeetingActivity meeting = startFromDart(main.getFlutterEngine().getDartExecutor(), main, "ws://127.0.0.1/asr", false).get();
        // The permission request comes from start-up work that may not have run yet, so the test
        // waits for it; 321 is the request code the screen uses.
        await(() -> shadowOf(meeting).getLastRequestedPermission() != null);
        assertEquals(321, shadowOf(meeting).getLastRequestedPermission().requestCode);

        // Robolectric doesn't deliver a result for the request, so the test passes the denial in
        // itself.
        meeting.onRequestPermissionsResult(321, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("录音权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertFalse(meeting.recording);
    }

    @Test
    public void failedInitializeLeavesTheScreenIdle() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty url is what makes initialization fail in this test.
        MeetingActivity meeting = startFromDart(main.getFlutterEngine().getDartExecutor(), main, "", true).get();
        // Initialization runs on handlerThread, so its looper is idled first, then the main looper
        // for anything posted back.
        shadowOf(meeting.handlerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(meeting.isInit);
        assertFalse(meeting.nui.isDialogActive());

        // Starting by hand without a finished initialize is expected to show the SDK未初始化 toast.
        meeting.startRecording();
        assertEquals("SDK未初始化", ShadowToast.getTextOfLatestToast());
    }
}
