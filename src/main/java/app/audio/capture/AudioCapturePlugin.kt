/*
 * Exposes microphone capture to Dart over a MethodChannel: callers send initialize, then start,
 * optionally pause and resume, then stop, and isAvailable reports device identity. initialize
 * builds an AudioRecord by trying several audio sources in turn and briefly warms it up. start
 * launches a background thread that reads PCM chunks and posts each non-silent chunk back to Dart
 * as "audioData" on the main looper. The recorder field and the recording and paused flags are
 * shared between the channel thread and that reader thread; stop clears recording, waits for the
 * thread, then releases the recorder, so a later start needs a fresh initialize.
 */
package app.audio.capture

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Moto G54专用音频捕获插件
 */
class AudioCapturePlugin(
    private val context: Context,
    binaryMessenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {
    /**
     * The same channel carries incoming calls and the outgoing "audioData" pushes from the reader
     * thread.
     */
    private val channel: MethodChannel
    /**
     * Null until initialize succeeds, and null again after stop or a later initialize releases it.
     */
    private var recorder: AudioRecord? = null
    /**
     * True from a successful start until stop; the reader loop runs only while it stays true.
     */
    private val recording = AtomicBoolean(false)
    private val paused = AtomicBoolean(false)
    private var recordThread: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioManager: AudioManager
    /**
     * Byte size handed to the AudioRecord constructor, derived in initialize from the system
     * minimum.
     */
    private var bufferSize = 0
    /**
     * Overwritten by the "initialize" call arguments before each initialize, so these defaults
     * only matter if that call omits them.
     */
    private var sampleRate = 16000
    private var channelCount = 1
    private val channelName = "com.telvano.aistran/moto_audio"
    private val logTag = "MotoAudioCapture"

    /**
     * The handler is registered during construction, so calls can arrive as soon as the object
     * exists.
     */
    init {
        channel = MethodChannel(binaryMessenger, channelName)
        this.audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        channel.setMethodCallHandler(this)
        Log.d(logTag, "Moto G54 音频捕获模块已初始化")
    }

    /**
     * Exceptions not handled inside a branch become a METHOD_ERROR result instead of crashing the
     * channel thread.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "initialize" -> {
                    // A missing or null argument falls back to 16000 Hz and one channel; any count
                    // other than 1 (for example 2 or 0) later selects stereo.
                    sampleRate = call.argument<Int?>("sampleRate") ?: 16000
                    channelCount = call.argument<Int?>("channels") ?: 1
                    initialize(result)
                }

                "start" -> startRecording(result)
                "stop" -> stopRecording(result)
                "pause" -> pauseRecording(result)
                "resume" -> resumeRecording(result)
                "isAvailable" -> checkDevice(result)
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(logTag, "Method call error: " + e.message, e)
            result.error("METHOD_ERROR", e.message, null)
        }
    }

    /**
     * 检查设备是否为Moto G54
     */
    private fun checkDevice(result: MethodChannel.Result) {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // A device counts as supported only when both the manufacturer and the model match one of
        // the fixed strings, ignoring case.
        val isMoto = manufacturer.equals("moto", ignoreCase = true) ||
                manufacturer.equals("motorola", ignoreCase = true)
        val isG54 = model.equals("XT2343", ignoreCase = true) ||
                model.equals("G54", ignoreCase = true)
        val isSupported = isMoto && isG54

        // The map reaches Dart as a map with keys isG54, model and manufacturer.
        val info = HashMap<String, Any>()
        info["isG54"] = isSupported
        info["model"] = model
        info["manufacturer"] = manufacturer

        Log.d(logTag, "设备检测: " + model + " (" + manufacturer + "), 是否为G54: " + isSupported)

        result.success(info)
    }

    /**
     * 初始化录音器
     */
    private fun initialize(result: MethodChannel.Result) {
        // Releasing any existing recorder first means repeated initialize calls do not hold
        // several native recorders at once.
        try {
            // 优化音频参数
            optimizeAudioSettings()

            // 释放现有资源
            releaseRecorder()

            // 根据声道数选择声道配置
            val channelMask = if (channelCount == 1) {
                AudioFormat.CHANNEL_IN_MONO
            } else {
                AudioFormat.CHANNEL_IN_STEREO
            }

            // 获取系统最小缓冲区大小
            val minBufferSize = AudioRecord.getMinBufferSize(
                sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT
            )

            // 确保缓冲区大小合理
            bufferSize = if (minBufferSize == AudioRecord.ERROR ||
                minBufferSize == AudioRecord.ERROR_BAD_VALUE
            ) {
                // 如果获取最小缓冲区失败，根据采样率计算一个值
                sampleRate * 2 * 2
            } else {
                // 放大为最小值的4倍
                minBufferSize * 4
            }

            // 依次尝试不同音频源
            var initialized = false
            var initError: Exception? = null

            // 音频源顺序:
            // VOICE_RECOGNITION (针对语音识别)
            // MIC (基本麦克风)
            // CAMCORDER (针对录像)
            // DEFAULT (默认音频源)
            // UNPROCESSED (未处理音频，如果设备支持)
            val audioSources = intArrayOf(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.CAMCORDER,
                MediaRecorder.AudioSource.DEFAULT,
                MediaRecorder.AudioSource.UNPROCESSED
            )

            // The first source whose recorder reaches STATE_INITIALIZED wins; recorders that
            // construct but fail to initialize are released before the next source is tried.
            for (audioSource in audioSources) {
                try {
                    Log.d(logTag, "尝试初始化音频源: $audioSource")

                    recorder = AudioRecord(
                        audioSource,
                        sampleRate,
                        channelMask,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize
                    )

                    // 验证录音器是否初始化成功
                    if (recorder!!.state == AudioRecord.STATE_INITIALIZED) {
                        Log.d(logTag, "成功初始化音频源: $audioSource")
                        initialized = true
                        break
                    } else {
                        recorder!!.release()
                        recorder = null
                    }
                } catch (e: Exception) {
                    // Only the last constructor exception is kept, so the reported message
                    // reflects the final failing source.
                    initError = e
                    Log.e(logTag, "音频源 $audioSource 初始化失败: ${e.message}")
                }
            }

            if (!initialized) {
                // When every source merely failed to initialize without throwing, the generic
                // message is used instead.
                val errorMsg = initError?.message ?: "所有音频源初始化失败"
                Log.e(logTag, errorMsg)
                result.error("INIT_ERROR", errorMsg, null)
                return
            }

            // 系统预热 - 提前加载音频组件
            try {
                // The warm-up starts, reads and stops the recorder once; at 16000 Hz it reads 1000
                // shorts, which for mono is 62.5 ms of audio. Any failure here is logged and
                // initialize still succeeds.
                recorder!!.startRecording()
                // 捕获少量数据用于预热
                val dummyBuffer = ShortArray(sampleRate / 16)
                recorder!!.read(dummyBuffer, 0, dummyBuffer.size)
                recorder!!.stop()
                Log.d(logTag, "音频系统预热完成")
            } catch (e: Exception) {
                Log.w(logTag, "音频预热异常: ${e.message}")
                // 预热失败不影响主要功能
            }

            // The response reports the chosen buffer size and rate but not the channel count.
            val response = HashMap<String, Any>()
            response["initialized"] = true
            response["bufferSize"] = bufferSize
            response["sampleRate"] = sampleRate

            Log.d(logTag, "Moto G54 音频捕获初始化成功")
            result.success(response)
        } catch (e: Exception) {
            Log.e(logTag, "初始化失败", e)
            result.error("INIT_ERROR", "音频初始化失败: ${e.message}", null)
        }
    }

    /**
     * 优化音频系统设置
     */
    private fun optimizeAudioSettings() {
        // Called both from initialize and again from start, so the settings are reapplied right
        // before capture.
        try {
            Log.d(logTag, "优化Moto G54音频设置")

            // 确保麦克风未被禁用
            if (audioManager.isMicrophoneMute) {
                // Unmuting changes the device-wide microphone mute state, not just this recorder.
                audioManager.isMicrophoneMute = false
                Log.d(logTag, "麦克风已取消静音")
            }

            // setParameters takes raw key=value strings; if one call throws, the remaining ones
            // are skipped and the exception is only logged.
            audioManager.setParameters("SET_AURISYS_ON=0") // 禁用Aurisys
            audioManager.setParameters("MTK_WB_SPEECH_SUPPORT=0") // 禁用宽带语音

            audioManager.setParameters("audio.record.delay=0") // 录音延迟设为0
            audioManager.setParameters("audio.offload=0") // 禁用音频卸载

            audioManager.setParameters("mic_gain=220")   // 设置麦克风增益
            audioManager.setParameters("audio_source=1") // 设置音频源

            audioManager.setParameters("routing=1") // 指定音频路由

            audioManager.setParameters("noise_supression=0") // 禁用内置噪声抑制
            audioManager.setParameters("audio.mic.priority=1") // 设置麦克风优先级
            audioManager.setParameters("AudioEnhancements=0") // 禁用音频增强

            Log.d(logTag, "音频设置优化完成")
        } catch (e: Exception) {
            Log.e(logTag, "优化音频设置失败: ${e.message}")
            // 失败不影响主功能
        }
    }

    /**
     * 开始录音
     */
    private fun startRecording(result: MethodChannel.Result) {
        // A second start while running is rejected rather than spawning another reader thread.
        if (recording.get()) {
            result.error("ALREADY_RUNNING", "录音器已在运行", null)
            return
        }

        try {
            // A recorder released by stop fails this check, which is why start after stop reports
            // NOT_INITIALIZED until initialize runs again.
            if (recorder == null || recorder!!.state != AudioRecord.STATE_INITIALIZED) {
                result.error("NOT_INITIALIZED", "录音器未初始化", null)
                return
            }

            // 再次优化音频设置
            optimizeAudioSettings()

            recorder!!.startRecording()

            // startRecording can return without actually recording, so the state is checked
            // explicitly before any flags change.
            if (recorder!!.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                result.error(
                    "START_ERROR",
                    "启动录音失败，状态: " + recorder!!.recordingState,
                    null
                )
                return
            }

            // The flags are set before the thread starts so its loop sees recording as true on its
            // first check.
            recording.set(true)
            paused.set(false)

            // 启动音频捕获线程
            recordThread = Thread(Runnable { this.readAudioLoop() })
            recordThread!!.start()

            Log.d(logTag, "Moto G54 录音开始")
            result.success(true)
        } catch (e: Exception) {
            Log.e(logTag, "启动录音失败", e)
            result.error("START_ERROR", "启动录音失败: ${e.message}", null)
        }
    }

    /**
     * 停止录音
     */
    private fun stopRecording(result: MethodChannel.Result) {
        // Stopping when already stopped is reported as false, not as an error.
        if (!recording.get()) {
            // 已经是停止状态
            result.success(false)
            return
        }

        try {
            // Clearing the flag first lets the reader loop exit on its next check before the
            // recorder is released.
            recording.set(false)
            paused.set(false)

            // 等待录音线程结束
            if (recordThread != null) {
                // The join waits at most 500 ms; the recorder is released afterwards regardless.
                recordThread!!.join(500) // 最多等待500ms
                recordThread = null
            }

            releaseRecorder()

            Log.d(logTag, "录音已停止")
            result.success(true)
        } catch (e: Exception) {
            Log.e(logTag, "停止录音失败", e)
            result.error("STOP_ERROR", "停止录音失败: ${e.message}", null)
        }
    }

    /**
     * 暂停录音
     */
    private fun pauseRecording(result: MethodChannel.Result) {
        // Pausing keeps the AudioRecord running; only the reader loop stops consuming data.
        if (recording.get() && !paused.get()) {
            paused.set(true)
            Log.d(logTag, "录音已暂停")
            result.success(true)
        } else {
            result.success(false)
        }
    }

    /**
     * 恢复录音
     */
    private fun resumeRecording(result: MethodChannel.Result) {
        // Resuming succeeds only from the paused state while still recording; otherwise it returns
        // false.
        if (recording.get() && paused.get()) {
            paused.set(false)
            Log.d(logTag, "录音已恢复")
            result.success(true)
        } else {
            result.success(false)
        }
    }

    /**
     * 音频数据读取循环，将非静音数据发送到Flutter层
     */
    private fun readAudioLoop() {
        // 每次读取1024字节
        val readBufferSize = 1024
        // The buffer is read as bytes of 16-bit PCM, so 1024 bytes hold 512 samples, about 32 ms
        // of mono audio at 16000 Hz.
        val audioBuffer = ByteArray(readBufferSize)

        // 连续读取错误计数
        var consecutiveErrors = 0
        val MAX_CONSECUTIVE_ERRORS = 3

        while (recording.get()) {
            // 如果暂停状态，跳过处理
            if (paused.get()) {
                // While paused the loop polls every 20 ms without reading; an interrupt ends the
                // loop entirely.
                try {
                    Thread.sleep(20)
                } catch (e: InterruptedException) {
                    break
                }
                continue
            }

            try {
                // 读取音频数据
                val bytesRead = if (recorder != null) recorder!!.read(
                    audioBuffer,
                    0,
                    audioBuffer.size
                ) else -1

                // Positive values are byte counts, zero means no data yet, and negative values are
                // AudioRecord error codes.
                if (bytesRead > 0) {
                    // Any successful read resets the counter, so only unbroken runs of failures
                    // lead to a restart.
                    consecutiveErrors = 0 // 重置错误计数

                    // 全部为零的数据块（静音）不发送
                    val shouldSend = (0 until bytesRead).any { audioBuffer[it] != 0.toByte() }

                    if (shouldSend) {
                        // 复制数据以避免并发修改
                        val dataToSend = audioBuffer.copyOf(bytesRead)

                        // 发送到Flutter层
                        mainHandler.post(Runnable {
                            // Flutter channel methods must be invoked on the platform main thread,
                            // which is why sending goes through mainHandler.
                            channel.invokeMethod("audioData", dataToSend)
                        })
                    }

                    Thread.sleep(5)
                } else if (bytesRead == 0) {
                    // 读取为0字节，稍等片刻
                    Thread.sleep(10)
                } else {
                    // 处理读取错误
                    consecutiveErrors++
                    Log.e(
                        logTag,
                        "读取音频数据错误: $bytesRead, 错误计数: $consecutiveErrors"
                    )

                    // With a limit of 3 and a strict comparison, the fourth consecutive failure
                    // triggers a restart, after which counting starts again from zero.
                    if (consecutiveErrors > MAX_CONSECUTIVE_ERRORS) {
                        // 错误太多，尝试重启录音器
                        restartRecorder()
                        consecutiveErrors = 0
                    }
                }
            } catch (e: Exception) {
                // Exceptions from read count toward the same limit as negative read results.
                consecutiveErrors++
                Log.e(
                    logTag,
                    "读取音频时异常: ${e.message}, 错误计数: $consecutiveErrors"
                )

                if (consecutiveErrors > MAX_CONSECUTIVE_ERRORS) {
                    // 错误太多，尝试重启录音器
                    restartRecorder()
                    consecutiveErrors = 0
                }
            }
        }

        Log.d(logTag, "录音线程结束")
    }

    /**
     * 安全释放录音器资源
     */
    private fun releaseRecorder() {
        // Stop and release sit in separate try blocks so a failing stop still lets release run.
        try {
            if (recorder != null) {
                recorder!!.stop()
            }
        } catch (e: Exception) {
            Log.e(logTag, "停止录音器时出错: ${e.message}")
        }

        try {
            if (recorder != null) {
                recorder!!.release()
            }
            // The field is cleared only after release returns; if release throws, the reference is
            // kept.
            recorder = null
        } catch (e: Exception) {
            Log.e(logTag, "释放录音器时出错: ${e.message}")
        }
    }

    /**
     * 尝试重启录音器
     */
    private fun restartRecorder() {
        // Runs on the reader thread, so the loop blocks for at least the 100 ms pause; it restarts
        // the same AudioRecord instance rather than building a new one, and failures are only
        // logged.
        try {
            Log.d(logTag, "尝试重启录音器")

            try {
                if (recorder != null) {
                    recorder!!.stop()
                }
            } catch (e: Exception) {
                Log.e(logTag, "停止录音时出错: ${e.message}")
            }

            // 等待片刻
            Thread.sleep(100)

            try {
                if (recorder != null) {
                    recorder!!.startRecording()
                }
                Log.d(logTag, "录音器重启成功")
            } catch (e: Exception) {
                Log.e(logTag, "重启录音失败: ${e.message}")
            }
        } catch (e: Exception) {
            Log.e(logTag, "重启录音过程中出错", e)
        }
    }
}
