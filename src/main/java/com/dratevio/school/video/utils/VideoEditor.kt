/*
 * Trims a video synchronously. The trimmer reports its result through an asynchronous listener,
 * and a one-count latch makes the caller wait until that listener finishes.
 */
package com.dratevio.school.video.utils

import com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener
import com.dratevio.school.common.utils.FileUtils
import java.util.concurrent.CountDownLatch
import timber.log.Timber

class VideoEditor {

    /**
     * Returns the trimmed file path, or null when the source file is absent or trimming fails or
     * is cancelled. The trimmer is destroyed only when trimming ran.
     */
    fun executeCutVideo(
        mShortVideoTrimmer: PLShortVideoTrimmer,
        videoFile: String,
        startS: Long,
        endMs: Long
    ): String? {
        var videoDst: String? = null
        if (FileUtils.isFileExists(videoFile)) {
            // 等待剪切回调结束后再返回结果
            val latch = CountDownLatch(1)
            mShortVideoTrimmer.trim(
                startS, endMs,
                PLShortVideoTrimmer.TRIM_MODE.FAST,
                object : PLVideoSaveListener {
                    override fun onSaveVideoFailed(errorCode: Int) {
                        Timber.tag(TAG).d("VideoEditor errorCode:" + errorCode)
                        latch.countDown()
                    }

                    override fun onSaveVideoCanceled() {
                        latch.countDown()
                    }

                    override fun onProgressUpdate(progess: Float) {
                    }

                    override fun onSaveVideoSuccess(path: String) {
                        // Set before countDown, so the value is visible to the caller once await
                        // returns.
                        videoDst = path
                        latch.countDown()
                    }
                })
            // Blocks until one of the three terminal callbacks fires; progress updates do not
            // release it.
            latch.await()
            mShortVideoTrimmer.destroy()
        }
        return videoDst
    }

    companion object {
        private const val TAG = "VideoEditor"
        private const val PREFIX = "Temp"
        private const val SUFFIX = ".mp4"
    }
}
