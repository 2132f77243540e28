/*
 * Downloads one task's file in up to three attempts, checks its digest against the record's md5
 * and moves it to the target file. run() streams the data URL into the temp file, while
 * updateState() changes the shared AtomicInteger and, on entering 64 or 128, writes the task
 * record's status and saves the holder's record. If state becomes 16, run() stops before the next
 * attempt or after the current read. At the end the task's name is removed from the pool cache.
 */
package app.experiment

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import app.device.FileDigest
import apollo.download.MimeTypes
import cache.CloudManager
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * 文件下载器 - 实现后台文件下载功能
 *
 * 功能特性：
 * 1. 支持HTTP/HTTPS协议自动切换
 * 2. 文件完整性校验
 * 3. 下载状态管理（准备中、下载中、完成、失败、取消）
 * 4. 自动重试机制（最多3次）
 * 5. 优先级调度支持
 */
internal class FileDownloader(@JvmField val task: ExperimentTempFile, val holder: ExperimentHolder?) : Runnable, Comparable<FileDownloader> {

    /**
     * Set when an attempt fails with the cleartext-not-permitted message, so later attempts use
     * https.
     */
    var cleartextBlocked = false
    var retryHttps = false
    @JvmField
    val state = AtomicInteger(1)

    /**
     * 更新下载状态并同步记录
     * @param newState 新状态值
     */
    fun updateState(newState: Int) {
        // Acts only on a change, so repeating the current state sends no event and saves nothing.
        val currentState = state.get()
        if (newState != currentState) {
            state.set(newState)
            when (newState) {
                64 -> {
                    task.record.status = 64
                    task.record.fileFullName = task.record.file.absolutePath
                    holder?.let { LocalStore.saveFile(it.record) }
                    holder?.let { CloudManager.broadcastString(it.record.fileName) }
                    holder?.let {
                        val bundle = Bundle()
                        bundle.putString("action_s", "FN")
                        bundle.putString("name_s", it.record.fileName)
                        bundle.putInt("number_l", 2)
                        bundle.putString("id_s", it.record.md5)
                        bundle.putLong("duration_l", SystemClock.elapsedRealtime() - it.record.timestamp)
                        StatsReporter.sendEvent(bundle, true)
                    }
                }
                128 -> {
                    task.record.status = 128
                    holder?.let { LocalStore.saveFile(it.record) }
                }
            }
        }
    }

    /**
     * Ordered in reverse by version: version 5 against version 3 gives -1, so the higher version
     * sorts first.
     */
    override fun compareTo(other: FileDownloader): Int {
        val thisVersion = task.record.version
        val otherVersion = other.task.record.version
        return when {
            thisVersion < otherVersion -> 1
            thisVersion > otherVersion -> -1
            else -> 0
        }
    }

    // 准备临时文件、发起下载、校验文件完整性
    override fun run() {
        val tempFile = task.tempFile
        val startTime = SystemClock.elapsedRealtime()
        var success = false
        var failures = 0
        for (attempt in 0..2) {
            if (state.get() == 16) {
                break
            }
            // Each attempt sets 2, and success needs state still at 2 after the copy, so a switch
            // to 16 mid-copy drops the file.
            updateState(2)
            // A leftover temp file is deleted; otherwise its directory is made, and a path with no
            // parent ends all attempts.
            if (tempFile.exists()) {
                tempFile.delete()
            } else if (tempFile.parentFile == null) {
                break
            } else {
                tempFile.parentFile.mkdirs()
            }
            var url = task.record.dataUrl
            if (this.cleartextBlocked && url.contains("http://")) {
                url = url.replace("http://", "https://")
            }
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                // Connecting may wait 10 s and each read 20 s before throwing.
                val connection = URL(url).openConnection()
                connection.connectTimeout = 10000
                connection.readTimeout = 20000
                connection.connect()
                inputStream = connection.getInputStream()
                outputStream = FileOutputStream(tempFile)
                val buffer = ByteArray(1024)
                while (true) {
                    val bytesRead = inputStream!!.read(buffer)
                    // A result of -1 at end of stream, or 0, ends the copy.
                    if (bytesRead <= 0) {
                        break
                    }
                    if (state.get() == 16) {
                        break
                    }
                    outputStream.write(buffer, 0, bytesRead)
                }
                if (this.state.get() == 2) {
                    success = true
                }
            } catch (e: Exception) {
                val exceptionMessage = e.message
                // Any other exception only counts as a failed attempt.
                if (exceptionMessage != null && exceptionMessage.contains("Cleartext HTTP traffic") && exceptionMessage.contains("not permitted")) {
                    this.cleartextBlocked = true
                }
            } finally {
                MimeTypes.closeQuietly(inputStream)
                MimeTypes.closeQuietly(outputStream)
            }
            if (success) {
                break
            }
            // With three failures: a 5 s sleep after attempts 0 and 1, then state 128 after
            // attempt 2.
            failures++
            if (attempt + 1 != 3) {
                SystemClock.sleep(5000)
            } else {
                updateState(128)
            }
        }
        // FD is sent on every run; its duration includes the retry sleeps.
        val bundle = Bundle()
        bundle.putString("action_s", "FD")
        bundle.putString("name_s", task.record.fileName)
        bundle.putInt("number_l", if (success) 1 else 0)
        bundle.putString("id_s", task.record.md5)
        bundle.putInt("count_l", failures)
        bundle.putLong("duration_l", SystemClock.elapsedRealtime() - startTime)
        StatsReporter.sendEvent(bundle, true)
        if (success) {
            val fileDigest = FileDigest.fileDigest(tempFile)
            // The digest of the downloaded file must equal md5; a mismatch marks the task
            // 128.
            if (TextUtils.equals(task.record.md5, fileDigest)) {
                // The old target is deleted first so the rename has a free path.
                val targetFile = task.record.file
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                tempFile.renameTo(targetFile)
                updateState(64)
            } else {
                updateState(128)
            }
        }
        // Deleted on every path; after a successful rename nothing is left at this path.
        tempFile.delete()
        val pool = ExperimentManagerProvider.getInstance()
        // The entry is removed from the cache while holding WorkerPool.cacheLock.
        synchronized(WorkerPool.cacheLock) {
            pool.cache.remove(task.record.fileName)
        }
    }

}
