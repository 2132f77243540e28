/*
 * Exposes Android audio routing, stream volume and voice-processing effects to Flutter over a
 * method channel. The companion registers an AudioSwitcher on a fixed channel name. onMethodCall
 * sends each method string either to direct AudioManager changes or to enableEchoCancellation and
 * releaseEffects. Those two share the effect objects, their enabled flags and sessionId, and the
 * status calls report these. Effects created for one session therefore stay attached until the
 * next enable or disable call releases them. Some branches reply first and finish volume and
 * parameter changes in a runnable posted to the main looper.
 */
package com.telvano.aistran

import android.content.Context
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

/**
 * Handles calls on the audio switcher channel. Every branch acts on the one system AudioManager
 * fetched at construction, so route, mode and volume changes alter the device's global audio
 * state, not state held by this object.
 */
class AudioSwitcher(private val context: Context) : MethodChannel.MethodCallHandler { private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // 回声消除相关变量
    private val logTag = "AudioSwitcher"
    /**
     * Effect objects bound to sessionId. Each is null while no effect of that kind is held, and
     * releaseEffects runs before new ones are created so the old native instances are freed first.
     */
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var gainControl: AutomaticGainControl? = null
    /**
     * True only after an echo canceller was created and enabled. Gain control has no matching
     * flag, so it never affects the success value or the status maps.
     */
    private var echoEnabled = false
    private var noiseEnabled = false
    /**
     * Last session id passed to enableEchoCancellation. It is kept even when it is not positive,
     * and -1 means none has been given yet.
     */
    private var sessionId = -1

    // 禁用所有音频效果
    fun releaseEffects() {
        // A failing setEnabled(false), for example once an effect's session has ended, is passed
        // over, so every effect is still released and its field cleared.
        try {
            // Inside apply, the assignments to echoCanceler and echoEnabled reach this class's
            // properties, since the effect has no members of those names. Only setEnabled is
            // wrapped per effect. An exception from release() jumps to the outer catch and leaves
            // the remaining effects and fields as they were.
            echoCanceler?.apply {
                runCatching { setEnabled(false) }
                release()
                echoCanceler = null
                echoEnabled = false
                Log.i(logTag, "已禁用回声消除")
            }

            noiseSuppressor?.apply {
                runCatching { setEnabled(false) }
                release()
                noiseSuppressor = null
                noiseEnabled = false
                Log.i(logTag, "已禁用噪音抑制")
            }

            // Gain control is disabled and released like the other two, but it has no flag to
            // reset.
            gainControl?.apply {
                runCatching { setEnabled(false) }
                release()
                gainControl = null
                Log.i(logTag, "已禁用自动增益控制")
            }
        } catch (e: Exception) {
            Log.e(logTag, "禁用回声消除时出错", e)
        }
    }

    // 启用回声消除
    fun enableEchoCancellation(audioSessionId: Int, suppressPlaybackNoise: Boolean): Boolean {
        // 先禁用任何现有的效果
        releaseEffects()

        // 设置会话ID
        sessionId = audioSessionId

        // 设置音频模式为通信模式，这有助于启用回声消除
        try {
            // The mode is set before any effect is created. A failure here is only logged, so the
            // effect setup below still runs.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            Log.d(logTag, "已设置音频模式为MODE_IN_COMMUNICATION，有助于回声消除")
        } catch (e: Exception) {
            Log.e(logTag, "设置音频模式失败", e)
        }

        // 尝试启用回声消除
        try {
            // Each effect is tried in its own try block, so a missing or failing effect does not
            // stop the next one. A session id of 0 or below, such as the -1 channel default, skips
            // creation and leaves the field null.
            if (AcousticEchoCanceler.isAvailable()) {
                if (sessionId > 0) {
                    // create can return null when the effect cannot be attached. echoEnabled is
                    // set only after enabling completes without throwing.
                    echoCanceler = AcousticEchoCanceler.create(sessionId)
                    if (echoCanceler != null) {
                        echoCanceler?.enabled = true
                        echoEnabled = true
                        Log.i(logTag, "成功启用回声消除，会话ID: $sessionId")
                    } else {
                        Log.w(logTag, "无法创建回声消除器，会话ID: $sessionId")
                    }
                } else {
                    Log.w(logTag, "无法启用回声消除：无效的会话ID")
                }
            } else {
                Log.w(logTag, "此设备不支持回声消除")
            }
        } catch (e: Exception) {
            Log.e(logTag, "启用回声消除时出错", e)
        }

        // 尝试启用噪音抑制
        try {
            // Availability and a positive id are checked together, so one warning covers either
            // failure.
            if (NoiseSuppressor.isAvailable() && sessionId > 0) {
                noiseSuppressor = NoiseSuppressor.create(sessionId)
                if (noiseSuppressor != null) {
                    noiseSuppressor?.enabled = true
                    noiseEnabled = true
                    Log.i(logTag, "成功启用噪音抑制，会话ID: $sessionId")
                } else {
                    Log.w(logTag, "无法创建噪音抑制器")
                }
            } else {
                Log.w(logTag, "此设备不支持噪音抑制或会话ID无效")
            }
        } catch (e: Exception) {
            Log.e(logTag, "启用噪音抑制时出错", e)
        }

        // 尝试启用自动增益控制
        try {
            // Gain control is enabled when possible but does not count toward the returned result.
            if (AutomaticGainControl.isAvailable() && sessionId > 0) {
                gainControl = AutomaticGainControl.create(sessionId)
                if (gainControl != null) {
                    gainControl?.enabled = true
                    Log.i(logTag, "成功启用自动增益控制，会话ID: $sessionId")
                } else {
                    Log.w(logTag, "无法创建自动增益控制器")
                }
            } else {
                Log.w(logTag, "此设备不支持自动增益控制或会话ID无效")
            }
        } catch (e: Exception) {
            Log.e(logTag, "启用自动增益控制时出错", e)
        }

        // 调整通话音量，避免播放噪音影响回声消除
        if (suppressPlaybackNoise) {
            try {
                // 检查通话音量是否设置过高，如果高则适当降低以减少回声
                val streamType = AudioManager.STREAM_VOICE_CALL
                // Despite the name, this reads the voice call stream, which is the same stream the
                // lowering below writes.
                val currentMediaVolume = audioManager.getStreamVolume(streamType)
                val maxVolume = audioManager.getStreamMaxVolume(streamType)

                // 如果音量超过70%，则降低到60%
                if (currentMediaVolume > maxVolume * 0.7) {
                    val newVolume = (maxVolume * 0.6).toInt().coerceAtLeast(1)
                    audioManager.setStreamVolume(streamType, newVolume, 0)
                    Log.d(logTag, "已优化播放音量以减少回声")
                }

                // 针对不同设备的特定优化
                val deviceModel = android.os.Build.MODEL.lowercase(Locale.getDefault())
                // Model matching is a substring test on the lowercased Build.MODEL, so any model
                // name containing one of these fragments takes this branch. Each setParameters
                // string is passed through as is, and failures are silently ignored.
                if (deviceModel.contains("mi") || deviceModel.contains("redmi") ||
                    deviceModel.contains("huawei") || deviceModel.contains("honor")) {
                    try {
                        // 小米、华为等设备应用特定参数提高效果
                        val params = "routing=2"
                        audioManager.setParameters(params)

                        // 设置噪音抑制
                        val noiseParam = "noise_suppression=on"
                        audioManager.setParameters(noiseParam)

                        // 增强回声消除
                        val ecParam = "fluence=endfire"
                        audioManager.setParameters(ecParam)

                        Log.d(logTag, "已应用设备特定优化: $deviceModel")
                    } catch (e: Exception) {
                        // 忽略错误，继续执行
                    }
                } else if (deviceModel.contains("samsung") || deviceModel.contains("sm-")) {
                    // 三星设备特定参数
                    try {
                        // 噪音抑制
                        audioManager.setParameters("noise_suppression=on")

                        // 回声消除
                        audioManager.setParameters("ec_supported=on")

                        Log.d(logTag, "已应用设备特定优化: $deviceModel")
                    } catch (e: Exception) {
                        // 忽略错误，继续执行
                    }
                }
            } catch (e: Exception) {
                // Any failure while reading or setting the volume lands here and is only logged.
                // Effects already enabled above stay enabled.
                Log.e(logTag, "应用播放噪音抑制时出错", e)
            }
        }

        // The result is true when echo cancellation or noise suppression is active. With only gain
        // control active, it is false.
        return echoEnabled || noiseEnabled
    }

    /**
     * Dispatches on call.method, and unknown names get notImplemented. For setSpeakerOn, a missing
     * on argument selects the earpiece, and a missing skipVolume allows the volume changes.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) { when (call.method) { "setSpeakerOn" -> { val on = call.argument<Boolean>("on") ?: false
                    val skipVolume = call.argument<Boolean>("skipVolume") ?: false

                    try {
                        Log.d(logTag, "设置扬声器状态: $on (skipVolume: $skipVolume)")

                        if (on) {
                            // 使用扬声器
                            audioManager.isSpeakerphoneOn = true
                            // The speaker route uses MODE_NORMAL, whereas the earpiece branch
                            // switches to MODE_IN_COMMUNICATION.
                            audioManager.mode = AudioManager.MODE_NORMAL

                            // 仅在非即时模式下优化音量
                            if (!skipVolume) {
                                // 优化媒体播放音量
                                val maxMediaVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

                                // 如果音量过低，提高音量
                                if (currentVolume < maxMediaVolume / 3) {
                                    // Uses integer division. With max 15, a level below 5 is
                                    // raised to 7, and levels of 5 or more are kept.
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMediaVolume / 2, 0)
                                }
                            }
                        } else {
                            // 使用听筒
                            audioManager.isSpeakerphoneOn = false
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

                            // 仅在非即时模式下优化通话音量
                            if (!skipVolume) {
                                // 优化通话音量
                                val maxVoiceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                                // Unless skipVolume is true, the earpiece route sets the voice
                                // call stream to its maximum.
                                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVoiceVolume, 0)
                            }

                            // 为提升听筒质量，设置一些额外参数
                            try {
                                // Uses the same model substring test as enableEchoCancellation. A
                                // failure only skips the parameter, and the call still reports
                                // success.
                                val deviceModel = android.os.Build.MODEL.lowercase(Locale.getDefault())
                                if (deviceModel.contains("mi") || deviceModel.contains("redmi") ||
                                    deviceModel.contains("huawei") || deviceModel.contains("honor")) {
                                    val params = "routing=2" // 尝试直接设置到听筒
                                    audioManager.setParameters(params)
                                }
                            } catch (e: Exception) {
                                // 忽略错误
                            }
                        }

                        // speakerOn is read back from AudioManager after the change, so the caller
                        // sees the state the system reports.
                        result.success(mapOf(
                            "success" to true,
                            "speakerOn" to audioManager.isSpeakerphoneOn
                        ))
                    } catch (e: Exception) {
                        Log.e(logTag, "设置音频路由失败", e)
                        result.error("AUDIO_ERROR", e.message, null)
                    }
                }

                // 超快扬声器切换
                "ultraFastSpeakerSwitch" -> { try { // 最简化操作，立即应用
                        // Only the speakerphone flag is set before replying. The mode change and
                        // the recheck run later on the main looper.
                        audioManager.isSpeakerphoneOn = true

                        // 声音优化稍后在主线程单独处理
                        Handler(Looper.getMainLooper()).post {
                            // When onMethodCall runs on the main thread, this runs after the
                            // handler returns. Errors are dropped because the result has already
                            // been sent.
                            try {
                                // 延迟应用一次性优化
                                audioManager.mode = AudioManager.MODE_NORMAL
                                if (!audioManager.isSpeakerphoneOn) {
                                    audioManager.isSpeakerphoneOn = true // 再次确保扬声器开启
                                }
                            } catch (e: Exception) {
                                // 忽略异步错误
                            }
                        }

                        // speakerOn is reported as true without reading AudioManager, since the
                        // posted work may not have run yet.
                        result.success(mapOf(
                            "success" to true,
                            "speakerOn" to true,
                            "immediate" to true
                        ))
                    } catch (e: Exception) {
                        result.error("AUDIO_ERROR", e.message, null)
                    }
                }

                "forceCommunicationMode" -> {
                    // Only changes the mode. Speakerphone and volumes are left as they are.
                    try {
                        // 强制切换到通信模式，有助于确保音频路由改变
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("AUDIO_ERROR", e.message, null)
                    }
                }

                "getCurrentState" -> { result.success(mapOf( "mode" to audioManager.mode, "speakerOn" to audioManager.isSpeakerphoneOn, "voiceVolume" to audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), "maxVoiceVolume" to audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), "mediaVolume" to audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), "maxMediaVolume" to audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) )) }

                "fastSwitchToEarpiece" -> {
                    // 简化实现
                    val wasPlaying = call.argument<Boolean>("wasPlaying") ?: false

                    try {
                        Log.d(logTag, "快速切换到听筒模式")

                        // 使用主线程调度 - 关键操作立即执行
                        val mainHandler = Handler(Looper.getMainLooper())

                        // 优先执行核心音频路由更改
                        audioManager.isSpeakerphoneOn = false
                        // Route and mode change synchronously, so the speakerOn value in the reply
                        // reflects them. Volume and parameters follow later in the posted
                        // runnable.
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION


                        // 将非关键操作延迟执行，不阻塞主流程
                        mainHandler.post {
                            try {
                                // 优化听筒音质和响度
                                val maxVoiceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                                // Example: max 8 gives (8 * 0.9).toInt() = 7. A maximum of 1 gives
                                // 0, which coerceAtLeast(1) raises back to 1.
                                val voiceVolume =
                                    (maxVoiceVolume * 0.9).toInt().coerceAtLeast(1)
                                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceVolume, 0)


                                // 设置特定参数以提高音质和路由可靠性
                                val deviceModel = android.os.Build.MODEL.lowercase(Locale.getDefault())
                                if (deviceModel.contains("mi") || deviceModel.contains("redmi") ||
                                    deviceModel.contains("huawei") || deviceModel.contains("honor")) {
                                    audioManager.setParameters("routing=2")
                                }
                            } catch (e: Exception) {
                                // 非关键操作错误，忽略
                            }
                        }

                        // 为了尽快返回响应，不等待非关键操作完成
                        result.success(mapOf(
                            "success" to true,
                            "speakerOn" to audioManager.isSpeakerphoneOn,
                            "isOptimized" to true
                        ))
                    } catch (e: Exception) {
                        Log.e(logTag, "快速切换到听筒模式失败", e)
                        result.error("AUDIO_ERROR", e.message, null)
                    }
                }
                "forceEarpiece" -> { try { audioManager.isSpeakerphoneOn = false
                    // Takes the same route as the earpiece path of setSpeakerOn, but always sets
                    // the voice call stream to maximum and applies no model-specific parameters.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    val maxVoiceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVoiceVolume, 0)
                    result.success(true) } catch (e: Exception) { result.error("AUDIO_ERROR", e.message, null) } }

                "setSpeakerSimple" -> {
                    // Defaults to true, so omitting on enables the speaker. false is rejected with
                    // INVALID_ARGS rather than switching to the earpiece.
                    val on = call.argument<Boolean>("on") ?: true
                    try {
                        Log.d(logTag, "简化方式设置扬声器状态: $on")

                        // 只能启用扬声器，不支持关闭
                        if (on) {
                            // 清除所有阻止因素，直接启用扬声器
                            audioManager.isSpeakerphoneOn = true
                            audioManager.mode = AudioManager.MODE_NORMAL

                            // 确保状态生效
                            if (!audioManager.isSpeakerphoneOn) {
                                // A second set, made only if the system did not report the speaker
                                // on after the mode change. The reply returns whatever is read
                                // afterward.
                                audioManager.isSpeakerphoneOn = true
                            }

                            result.success(mapOf(
                                "success" to true,
                                "speakerOn" to audioManager.isSpeakerphoneOn
                            ))
                        } else {
                            result.error("INVALID_ARGS", "setSpeakerSimple只用于启用扬声器", null)
                        }
                    } catch (e: Exception) {
                        Log.e(logTag, "简化设置扬声器状态失败", e)
                        result.error("AUDIO_ERROR", e.message, null)
                    }
                }

                // 增强版回声消除方法
                "enhanceEchoCancellation" -> {
                    // A missing sessionId becomes -1, which enableEchoCancellation treats as
                    // invalid: effects are released, the mode still changes, and success is false.
                    val audioSessionId = call.argument<Int>("sessionId") ?: -1
                    val suppressPlaybackNoise = call.argument<Boolean>("suppressPlaybackNoise") ?: true

                    try {
                        val success = enableEchoCancellation(audioSessionId, suppressPlaybackNoise)
                        // Flags and sessionId are read after the call, so they describe the
                        // effects that actually came up, not the ones requested.
                        result.success(mapOf(
                            "success" to success,
                            "echoActive" to echoEnabled,
                            "noiseActive" to noiseEnabled,
                            "sessionId" to sessionId
                        ))
                    } catch (e: Exception) {
                        Log.e(logTag, "回声消除增强失败", e)
                        result.error("ECHO_CANCEL_ERROR", e.message, null)
                    }
                }

                // 禁用回声消除方法
                "disableEchoCancellation" -> {
                    try {
                        releaseEffects()
                        // Both flags are false here unless release() threw partway and left an
                        // effect in place.
                        result.success(mapOf(
                            "success" to true,
                            "echoActive" to echoEnabled,
                            "noiseActive" to noiseEnabled
                        ))
                    } catch (e: Exception) {
                        Log.e(logTag, "禁用回声消除失败", e)
                        result.error("ECHO_CANCEL_ERROR", e.message, null)
                    }
                }

                // 获取回声消除状态方法
                "getEchoCancellationStatus" -> {
                    try {
                        // Availability is queried from the platform on each call and is
                        // independent of whether an effect is currently held.
                        result.success(mapOf(
                            "echoActive" to echoEnabled,
                            "noiseActive" to noiseEnabled,
                            "sessionId" to sessionId,
                            "echoAvailable" to AcousticEchoCanceler.isAvailable(),
                            "noiseAvailable" to NoiseSuppressor.isAvailable(),
                            "gainAvailable" to AutomaticGainControl.isAvailable()
                        ))
                    } catch (e: Exception) {
                        Log.e(logTag, "获取回声消除状态失败", e)
                        result.error("ECHO_CANCEL_ERROR", e.message, null)
                    }
                }

                // 优化扬声器播放体验方法
                "optimizeSpeakerPlayback" -> {
                    try {
                        // 为了最佳的扬声器播放体验优化音频设置
                        val maxMediaVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

                        // 如果音量过低，提高音量
                        if (currentVolume < maxMediaVolume / 3) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMediaVolume / 2, 0)
                        }

                        // 确保扬声器开启
                        if (!audioManager.isSpeakerphoneOn) {
                            audioManager.isSpeakerphoneOn = true
                        }

                        result.success(true)
                    } catch (e: Exception) {
                        result.error("AUDIO_ERROR", e.message, null)
                    }
                }

                // 优化听筒播放体验方法
                "optimizeEarpiecePlayback" -> {
                    try {
                        // 为了最佳的听筒播放体验优化音频设置
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        audioManager.isSpeakerphoneOn = false

                        // 优化通话音量
                        val maxVoiceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                        val targetVolume = (maxVoiceVolume * 0.9).toInt().coerceAtLeast(1)
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, targetVolume, 0)

                        // 设置特定参数以提高听筒音质
                        try {
                            val deviceModel = android.os.Build.MODEL.lowercase(Locale.getDefault())
                            if (deviceModel.contains("mi") || deviceModel.contains("redmi") ||
                                deviceModel.contains("huawei") || deviceModel.contains("honor")) {
                                val params = "routing=2"
                                audioManager.setParameters(params)
                            }
                        } catch (e: Exception) {
                            // 忽略错误
                        }

                        result.success(true)
                    } catch (e: Exception) {
                        result.error("AUDIO_ERROR", e.message, null)
                    }
                }

                else -> result.notImplemented() } }

    /**
     * registerWith builds a channel on the engine's binary messenger under a name the Dart side
     * must use exactly. It installs a new AudioSwitcher each time it is called, so effect state
     * belongs to that registration and is not shared with any other.
     */
    companion object {
        // 注册音频切换方法通道
        fun registerWith(binding: FlutterEngine, context: Context) { val channel = MethodChannel( binding.dartExecutor.binaryMessenger, "com.telvano.aistran/audio_switcher" ); channel.setMethodCallHandler(AudioSwitcher(context)) } } }
