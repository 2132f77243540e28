/*
 * Captures microphone audio for a meeting screen, streams it to the NativeNui speech recognizer,
 * and shows the recognized sentences per speaker in a scrolling list. onCreate starts a handler
 * thread and posts SDK initialization to it; on success startRecording runs on the UI thread,
 * builds an AudioRecord and posts startDialog. The SDK then pulls audio through onNuiNeedAudioData
 * and opens or stops the recorder through onNuiAudioStateChanged, while onNuiEventCallback parses
 * JSON results, maps raw speaker ids to numbers from 1, and redraws the list on the UI thread.
 * Every NativeNui call (initialize, setParams, startDialog, stopDialog, release) is posted to the
 * handler thread, so they run one at a time in posting order. The complete button ends the session
 * through stopRecording, which also notifies the Flutter side; onDestroy covers every other exit
 * and releases the SDK.
 */
package com.telvano.aistran.meeting;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.idst.nui.AsrResult;
import com.alibaba.idst.nui.Constants;
import com.alibaba.idst.nui.INativeNuiCallback;
import com.alibaba.idst.nui.KwsResult;
import com.alibaba.idst.nui.NativeNui;
import com.telvano.aistran.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import base.AppBaseActivity;

import com.telvano.aistran.R;

import speech.MeetingState;
import speech.NuiLogger;
import speech.SentenceItem;

/**
 * Acts as its own SDK callback; the callbacks hand any view work to the UI thread through
 * runOnUiThread rather than touching views directly.
 */
public final class MeetingActivity extends AppBaseActivity implements INativeNuiCallback {

    public static final String TAG = "MeetingActivity";

    // UI
    public TextView titleView, dateView;
    public LinearLayout llComplete;
    public TextView recordLabel;
    public NestedScrollView scrollView;
    public LinearLayout stackView;
    public LottieAnimationView leftAnim, rightAnim;

    /**
     * Starts as RECORDING, so the updateUi call in onCreate shows the recording indicators while
     * the SDK is still initializing.
     */
    public MeetingState meetingState = MeetingState.RECORDING;

    // Audio / NUI
    public final CopyOnWriteArrayList<SentenceItem> sentences = new CopyOnWriteArrayList<>();
    public final NativeNui nui = new NativeNui();
    /**
     * Serializes SDK calls off the UI thread; it must be started before its looper is taken in
     * onCreate.
     */
    public final HandlerThread handlerThread = new HandlerThread("meeting_handler");
    public Handler handler;
    /**
     * Written on the handler thread after initialize and read on the UI thread; startRecording
     * refuses to run while it is false.
     */
    public boolean isInit = false;
    /** Set and cleared on the UI thread, read on the SDK's audio thread. */
    public volatile AudioRecord audioRecord;
    /**
     * True from startRecording until stopRecording or onDestroy; while false the audio callback
     * hands the SDK -1 instead of data.
     */
    public volatile boolean recording;

    /**
     * The same rate is sent to the SDK in genAsrParams, so recorder and recognizer agree on 16 kHz
     * mono 16-bit PCM, which is 16000 × 2 = 32000 bytes per second.
     */
    public final int sampleRate = 16000;
    public final int audioSource = MediaRecorder.AudioSource.MIC;
    public final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    public final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Latest partial hypothesis and its mapped speaker number; both are reset once a final
     * sentence arrives.
     */
    public String partialText = "";
    public int partialSpeakerId = -1;

    /**
     * Both come from intent extras and may be null; the url feeds the init params and the id goes
     * back to Flutter on stop.
     */
    public String meetingId;
    public String meetingUrl;

    //key发言人唯一id  value 序号
    public final Map<Integer, Integer> speakerIdMap = new LinkedHashMap<>();
    /**
     * Number handed to the next unseen speaker; reset to 1 in onCreate.
     */
    public int nextSpeakerNo = 1;

    /**
     * The whole set is requested when RECORD_AUDIO is missing, but only the first result,
     * RECORD_AUDIO, decides whether recording starts.
     */
    public final String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    private static final int REQUEST_PERMISSION_CODE = 321;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_meeting);

        Window window = getWindow();
        // Layout-fullscreen with layout-stable lets content draw under the transparent status bar,
        // and the light flag gives it dark icons.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.TRANSPARENT);

        titleView = findViewById(R.id.title);
        dateView = findViewById(R.id.date);
        llComplete = findViewById(R.id.ll_complete);
        recordLabel = findViewById(R.id.record_label);
        scrollView = findViewById(R.id.scroll_view);
        stackView = findViewById(R.id.stack_view);
        leftAnim = findViewById(R.id.left_anim);
        rightAnim = findViewById(R.id.right_anim);

        meetingId = getIntent().getStringExtra("meetingId");
        meetingUrl = getIntent().getStringExtra("url");
        Log.i(TAG, "onCreate: meetingId="+meetingId+" meetingUrl="+meetingUrl+" ");
        titleView.setText("新录音");
        dateView.setText(formatNow());

        speakerIdMap.clear();
        nextSpeakerNo = 1;

        // getLooper returns null on a thread that has not been started, so start must come before
        // the Handler is built.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        llComplete.setOnClickListener(v ->{
            Log.i(TAG, "llComplete clicked, stopRecording");
            stopRecording();
        });

        // Initialization is only queued here; updateUi runs at once, before the SDK is ready.
        postInit();
        updateUi();
    }

    /**
     * Month-day and 24-hour time in the default locale, with a new formatter per call.
     */
    public String formatNow() {
        long ts = System.currentTimeMillis();
        return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(ts);
    }

    /**
     * Runs on the handler thread; the debug folder uses the external cache and falls back to
     * internal cache when getExternalCacheDir returns null. Only a zero result from initialize
     * counts as success and leads to startRecording on the UI thread; on failure nothing else
     * happens.
     */
    public void postInit() {
        handler.post(() -> {
            File dir = getExternalCacheDir();
            String debugPath = (dir != null ? dir : getCacheDir()).getAbsolutePath() + "/debug";
            NuiLogger.INSTANCE.initDebugPath(debugPath);

            int ret = nui.initialize(this, genInitParams(debugPath), Constants.LogLevel.LOG_LEVEL_VERBOSE, true);
            isInit = (ret == 0);
            Log.i(TAG, "doInit: isInit=" + isInit + ", ret=" + ret);

            if (isInit) runOnUiThread(this::startRecording);

        });
    }

    /**
     * Builds the init config as a JSON string; a null meeting url becomes an empty string, and the
     * log level goes in as the numeric string of the INFO level.
     */
    public String genInitParams(String debugPath) {
        JSONObject p = new JSONObject();
        p.put("app_key", "default");
        p.put("token", "default");
        p.put("url", meetingUrl!=null?meetingUrl:"");
        p.put("save_wav", "true");
        p.put("debug_path", debugPath);
        p.put("log_track_level", String.valueOf(Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_INFO)));
        p.put("device_id", "android_device");
        p.put("service_mode", "1");
        p.put("stash_partial_result", "false");

        Log.i(TAG, "genInitParams: genInitParams="+p);
        return p.toString();
    }

    /**
     * Produces an object whose nls_config holds sample_rate 16000 and sr_format pcm, plus
     * service_type; set on the SDK right before each startDialog.
     */
    public String genAsrParams() {
        JSONObject nls = new JSONObject();
        nls.put("sample_rate", sampleRate);
        nls.put("sr_format", "pcm");

        JSONObject parameters = new JSONObject();
        parameters.put("nls_config", nls);
        parameters.put("service_type", 4);
        return parameters.toString();
    }

    /**
     * Turns raw speaker ids into display numbers in order of first appearance; ids 0 or below mean
     * no speaker and give -1. Example: ids 7, 3, 7 give 1, 2, 1.
     */
    public int mapSpeakerNo(int speakerUniqueId) {
        if (speakerUniqueId <= 0) return -1;
        if (!speakerIdMap.containsKey(speakerUniqueId)) {
            speakerIdMap.put(speakerUniqueId, nextSpeakerNo++);
        }
        // After the put above the entry always exists, so the -1 fallback is only defensive.
        Integer v = speakerIdMap.get(speakerUniqueId);
        return v != null ? v : -1;
    }

    /**
     * Reached from postInit and again from a granted permission request. Without RECORD_AUDIO it
     * only asks and returns, and the grant callback re-enters it. The recorder is created here but
     * started later, when the SDK reports STATE_OPEN.
     */
    public void startRecording() {
        Log.i(TAG, "startRecording: isInit=" + isInit);
        if (!isInit) {
            Toast.makeText(this, "SDK未初始化", Toast.LENGTH_SHORT).show();
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "startRecording: 没有录音权限，正在请求权限");
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_CODE);
            return;
        }

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // Twice the minimum buffer gives the recorder slack while the SDK is slow to pull data.
        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, minBufferSize * 2);

        // Set before startDialog is queued, so the SDK's first audio request is not refused.
        recording=true;

        handler.post(() -> {
            Log.i(TAG, "startRecording: handler.post 执行");
            String asrParam = genAsrParams();
            nui.setParams(asrParam);
            String vadParam = new JSONObject().toString();
            // The VAD parameter is an empty JSON object, "{}".
            nui.startDialog(Constants.VadMode.TYPE_P2T, vadParam);
        });

        meetingState = MeetingState.RECORDING;
        updateUi();
    }

    /**
     * Queues stopDialog, then clears recording so later audio requests get -1, then releases the
     * recorder. The Flutter call is skipped when no channel exists, and any error from it is only
     * logged; finish follows in every case and leads to onDestroy, which sees recording already
     * false.
     */
    public void stopRecording() {
        Log.i(TAG, "stopRecording");

        handler.post(nui::stopDialog);

        recording=false;

        releaseAudioRecord();
        try {
            Log.i(TAG, " invokeMethod stop_record_meeting" );
            MethodChannel channel = MainActivity.Companion.getMethodChannel();
            if (channel != null) {
                channel.invokeMethod("stop_record_meeting", meetingId != null ? meetingId : "");
            }
        }catch (Exception e){
            Log.w(TAG, "invokeMethod stop_record_meeting error: "+e.getMessage());
        }
        finish();
    }

    /**
     * Stops only an initialized recorder and ignores stop errors; releasing and nulling the field
     * makes a second call, as from onDestroy, do nothing.
     */
    public void releaseAudioRecord() {
        if (audioRecord != null) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                try { audioRecord.stop(); } catch (Exception ignored) {}
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Rebuilds every row from the sentence list. Speaker 2 gives drawable peple_2 and label 发言人2;
     * 0 or below gives peple_default and the bare label. getIdentifier returns 0 for a missing
     * drawable, which leaves the layout's own image.
     */
    public void updateSentences() {
        Log.i(TAG, "updateSentences: count=" + sentences.size());
        stackView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (SentenceItem item : sentences) {
            View v = inflater.inflate(R.layout.item_sentence, stackView, false);
            ImageView headView = v.findViewById(R.id.iv_head);
            TextView personText = v.findViewById(R.id.tv_person);
            TextView contentText = v.findViewById(R.id.tv_content);

            int speakerNo = item.getSpeakerNo() > 0 ? item.getSpeakerNo() : -1;
            String drawableName = (speakerNo > 0) ? ("peple_" + speakerNo) : "peple_default";
            int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
            if (resId != 0) headView.setImageResource(resId);

            personText.setText(speakerNo > 0 ? ("发言人" + speakerNo) : "发言人");
            contentText.setText(item.getText());

            stackView.addView(v);
        }

        // Posted so the scroll runs after the new rows are laid out.
        scrollView.post(() -> scrollView.fullScroll(NestedScrollView.FOCUS_DOWN));
    }

    /**
     * Same rows as updateSentences plus one trailing row for the partial text, which is never
     * stored in sentences; an empty partial adds no row.
     */
    public void renderSentences(int speakerId, String partialContent) {
        // 根据 speaker 和 content 渲染一列消息
        stackView.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);

        for (SentenceItem item : sentences) {
            View v = inflater.inflate(R.layout.item_sentence, stackView, false);
            ImageView headView = v.findViewById(R.id.iv_head);
            TextView personText = v.findViewById(R.id.tv_person);
            TextView contentText = v.findViewById(R.id.tv_content);

            int sp = item.getSpeakerNo();
            String drawableName = (sp > 0) ? ("peple_" + sp) : "peple_default";
            int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
            if (resId != 0) headView.setImageResource(resId);

            personText.setText((sp > 0) ? ("发言人" + sp) : "发言人");
            contentText.setText(item.getText());

            stackView.addView(v);
        }

        if (partialContent.length() > 0) {
            View v = inflater.inflate(R.layout.item_sentence, stackView, false);
            ImageView headView = v.findViewById(R.id.iv_head);
            TextView personText = v.findViewById(R.id.tv_person);
            TextView contentText = v.findViewById(R.id.tv_content);

            // speakerId here is already a mapped display number, not a raw SDK id.
            int sp = speakerId > 0 ? speakerId : -1;
            String drawableName = (sp > 0) ? ("peple_" + sp) : "peple_default";
            int resId = getResources().getIdentifier(drawableName, "drawable", getPackageName());
            if (resId != 0) headView.setImageResource(resId);

            personText.setText((sp > 0) ? ("发言人" + sp) : "发言人");
            contentText.setText(partialContent);

            stackView.addView(v);
        }

        // 自动滚到底
        scrollView.post(() -> scrollView.fullScroll(NestedScrollView.FOCUS_DOWN));
    }

    /**
     * RECORDING shows the label and both animations and FINISHED hides them; any other state
     * changes nothing.
     */
    public void updateUi() {
        Log.i(TAG, "updateUI: meetingState="+meetingState);
        switch (meetingState) {
            case RECORDING:
                recordLabel.setVisibility(View.VISIBLE);
                leftAnim.setVisibility(View.VISIBLE);
                rightAnim.setVisibility(View.VISIBLE);
                break;

            case FINISHED:
                recordLabel.setVisibility(View.GONE);
                leftAnim.setVisibility(View.GONE);
                rightAnim.setVisibility(View.GONE);
                break;
        }
    }

    // INativeNuiCallback
    @Override
    public void onNuiEventCallback(Constants.NuiEvent event, int resultCode, int arg2,
                                   KwsResult kwsResult, AsrResult asrResult) {
        String allResponse = asrResult != null ? asrResult.allResponse : null;
        Log.i(TAG, "onNuiEventCallback: event=" + event + ", resultCode=" + resultCode + ", response=" + allResponse);

        // A mic error only shows a toast, then falls through to the result checks below.
        if (event == Constants.NuiEvent.EVENT_MIC_ERROR) {
            String msg = NuiLogger.INSTANCE.getErrorMessage(resultCode,"");
            runOnUiThread(() -> Toast.makeText(this, "录音错误: " + msg, Toast.LENGTH_LONG).show());
        }

        // Events carrying no result text stop here.
        if (asrResult == null || asrResult.asrResult == null) return;

        String ret = asrResult.asrResult.trim();
        if (!ret.startsWith("{")) {
            Log.w(TAG, "收到非JSON格式ASR结果: " + asrResult.asrResult);
            return;
        }

        try {
            JSONObject json = JSON.parseObject(asrResult.asrResult);
            // A missing payload makes the next line throw, which the catch below logs.
            JSONObject payload = json.getJSONObject("payload");

            String text = payload.getString("result");
            if (text == null) text = "";

            // getIntValue gives 0 when the key is absent, which mapSpeakerNo turns into -1.
            int speakerId = payload.getIntValue("speaker_no");

            // 如果最后一个 word 有 speakerId，则用它覆盖
            JSONArray wordsArr = payload.getJSONArray("words");
            if (wordsArr != null && wordsArr.size() > 0) {
                JSONObject lastWord = wordsArr.getJSONObject(wordsArr.size() - 1);
                if (lastWord.containsKey("speakerId")) {
                    speakerId = lastWord.getIntValue("speakerId");
                }
            }

            int mappedSpeakerNo = mapSpeakerNo(speakerId);

            // Final events with non-empty text are appended and clear the partial; partial events
            // store the text and redraw with a trailing row; every other event is ignored.
            switch (event) {
                case EVENT_SENTENCE_END:
                case EVENT_ASR_RESULT:
                    if (text.length() > 0) {
                        sentences.add(new SentenceItem(mappedSpeakerNo, text));
                        partialText = "";
                        partialSpeakerId = -1;
                        runOnUiThread(this::updateSentences);
                    }
                    break;

                case EVENT_ASR_PARTIAL_RESULT:
                    partialText = text;
                    partialSpeakerId = mappedSpeakerNo;
                    runOnUiThread(() -> renderSentences(partialSpeakerId, partialText));
                    break;
            }

        } catch (Exception e) {
            Log.e(TAG, "ASR结果解析失败: " + asrResult.asrResult, e);
        }
    }

    @Override
    public int onNuiNeedAudioData(byte[] buffer, int len) {
        // A local copy, because the UI thread may release and null the field meanwhile.
        AudioRecord record = audioRecord;
        if (!recording || record == null || buffer == null) return -1;
        if (record.getState() != AudioRecord.STATE_INITIALIZED) return -1;

        int ret = record.read(buffer, 0, len);
        return (ret > 0) ? ret : -1;
    }

    @Override
    public void onNuiAudioStateChanged(Constants.AudioState state) {
        Log.i(TAG, "onNuiAudioStateChanged: " + state);
        if (state == null) return;
        AudioRecord record = audioRecord;

        switch (state) {
            case STATE_OPEN:
                if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
                    record.startRecording();
                }
                break;
            case STATE_PAUSE:
            case STATE_CLOSE:
                if (record != null && record.getState() == AudioRecord.STATE_INITIALIZED) {
                    try { record.stop(); } catch (Exception ignored) {}
                }
                break;
            default:
                break;
        }
    }

    /**
     * Remaining callbacks are required by INativeNuiCallback and do nothing here.
     */
    @Override public void onNuiAudioRMSChanged(float vol) { }

    @Override
    public void onNuiVprEventCallback(Constants.NuiVprEvent event) {

    }

    @Override
    public void onNuiLogTrackCallback(Constants.LogLevel level, String log) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // Leaving without the complete button (back, or the system ending the screen) stops the
        // dialog and releases the recorder here; after stopRecording both are done already.
        if (recording) {
            handler.post(nui::stopDialog);
            recording = false;
        }
        releaseAudioRecord();

        // 在handler线程中释放NativeNui
        try {
            // Release runs on the handler thread, after any queued stopDialog, so the UI thread
            // does not wait on it.
            handler.post(() -> {
                try {
                    nui.release();
                } catch (Exception e) {
                    Log.w(TAG, "Error releasing nui: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Error starting release thread: " + e.getMessage());
        }

        // 安全地退出handler thread
        handlerThread.quitSafely();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION_CODE) return;
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "录音权限被拒绝");
            Toast.makeText(this, "录音权限被拒绝", Toast.LENGTH_SHORT).show();
        } else {
            Log.i(TAG, "录音权限申请通过");
            startRecording();
        }
    }
}
