package com.telvano.aistran

import android.content.Intent
import app.audio.capture.AudioCapturePlugin
import com.telvano.aistran.meeting.MeetingActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    var audioCapturePlugin: AudioCapturePlugin? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        AudioSwitcher.registerWith(flutterEngine, applicationContext)
        audioCapturePlugin = AudioCapturePlugin(applicationContext, flutterEngine.dartExecutor.binaryMessenger)
        flutterEngine.plugins.add(pandora.account.AccountPlugin())
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.telvano.aistran/app")
        methodChannel = channel
        (application as App).cloud.channel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "start_record_meeting" -> {
                    startActivity(Intent(this, MeetingActivity::class.java)
                        .putExtra("meetingId", call.argument<String>("meetingId"))
                        .putExtra("url", call.argument<String>("url")))
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
    }

    companion object {
        @JvmStatic
        var methodChannel: MethodChannel? = null
    }
}
