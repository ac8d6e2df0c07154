package com.dratevio.school.common

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.video.ICompressVideoListener
import com.dratevio.school.video.utils.VideoUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import java.io.File

/** Job V1: compress returns its path through the Qiniu stand-in (the codec is a device here). */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A video file as the device's media framework would describe it. */
    private fun video(name: String, w: Int, h: Int) = File(app.cacheDir, name).apply {
        writeText("video $name")
        addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "$w"); addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "$h")
        addMetadata(path, METADATA_KEY_DURATION, "10000")
    }.path

    @Test
    fun compressGivesTheCompressedPath() {
        ContextHolder.initial(app) // App's part
        val src = video("src.mp4", 1920, 1080)
        val dst = File(app.cacheDir, "out.mp4").path
        addMetadata(dst, METADATA_KEY_VIDEO_HEIGHT, "720")
        var done: String? = null
        VideoUtils.compressVideo(app, src, dst, object : ICompressVideoListener {
            override fun onProgress(percentage: Float) {}
            override fun success(compressedFilePath: String) { done = compressedFilePath }
            override fun failed(sourceFilePath: String) { done = "failed" }
            override fun noBuy(sourceFilePath: String) { done = "noBuy" }
        })
        assertEquals(dst, done)
        assertEquals("video src.mp4", File(dst).readText())
    }
}
