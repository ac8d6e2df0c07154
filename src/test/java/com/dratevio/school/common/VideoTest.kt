/*
 * Exercises video recording, clipping and compression under Robolectric, where the media framework
 * only knows what the test registers. video() writes a small text file and registers its width,
 * height and a 10000 ms duration with ShadowMediaMetadataRetriever, so the app reads plausible
 * metadata. The result files are checked by their text to show which input they came from.
 * screen() lets the app's own launcher start a screen from a throwaway activity, then builds the
 * real activity from the intent that was started. The last test holds back AsyncTask work so that
 * it runs only after the clip screen is destroyed.
 */
package com.dratevio.school.common

import android.app.Activity
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.start.Host
import com.dratevio.school.video.ICompressVideoListener
import com.dratevio.school.video.activity.VideoClipActivity
import com.dratevio.school.video.activity.VideoRecordActivity
import com.dratevio.school.video.utils.VideoUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Record, clip and compress return their paths through the Qiniu stand-in (the codec is a device here). */
@RunWith(RobolectricTestRunner::class)
class VideoTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A video file as the device's media framework would describe it. */
    private fun video(name: String, w: Int, h: Int) = File(app.cacheDir, name).apply {
        // The content is only a marker: the compress and clip tests read it back from the output
        // to show which source it came from.
        writeText("video $name")
        addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "$w"); addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "$h")
        // The duration value is in milliseconds, so every video made here lasts ten seconds.
        addMetadata(path, METADATA_KEY_DURATION, "10000")
    }.path

    @Test
    fun compressGivesTheCompressedPath() {
        ContextHolder.initial(app) // App's part
        val src = video("src.mp4", 1920, 1080)
        val dst = File(app.cacheDir, "out.mp4").path
        // A height of 720 is registered for the destination path before it exists, next to the
        // source's 1080.
        addMetadata(dst, METADATA_KEY_VIDEO_HEIGHT, "720")
        var done: String? = null
        // done records which of the four listener outcomes fired: the path on success, or a fixed
        // word for the other two outcomes.
        VideoUtils.compressVideo(app, src, dst, object : ICompressVideoListener {
            override fun onProgress(percentage: Float) {}
            override fun success(compressedFilePath: String) { done = compressedFilePath }
            override fun failed(sourceFilePath: String) { done = "failed" }
            override fun noBuy(sourceFilePath: String) { done = "noBuy" }
        })
        // done is already set when compressVideo returns, and success must hand back dst itself,
        // not a new path.
        assertEquals(dst, done)
        // The output carries the source's marker text.
        assertEquals("video src.mp4", File(dst).readText())
    }

    /** The screen [start] opens for a result, as the system starts it. */
    private fun <T : Activity> screen(type: Class<T>, start: (Activity) -> Unit) = Robolectric.buildActivity(type,
        shadowOf(Robolectric.buildActivity(Activity::class.java).setup().get().also(start)).nextStartedActivity).setup()

    @Test
    fun recordKeepsOnlyHoldsOfTheMinimumAndReturnsThePath() {
        val dir = VideoUtils.getVideoCachePath(app)
        // The screen is opened through VideoRecordActivity's own launcher with the cache directory
        // from getVideoCachePath, which is also where the sections are counted below.
        val controller = screen(VideoRecordActivity::class.java) { VideoRecordActivity.showActivityForResult(it, dir, 3, 10, 1) }
        val record = controller.get()
        val concat = record.findViewById<View>(R.id.ivConcat)
        // hold presses the record button, waits until ms of wall-clock time has passed, releases
        // it, then advances the paused main looper by one second so that the recorder's posted
        // work runs.
        fun hold(ms: Long) = record.findViewById<View>(R.id.ivRecord).run { // the recorder times a section by the wall clock
            val t = SystemClock.uptimeMillis()
            val end = System.currentTimeMillis() + ms
            // DOWN and UP share the down time t, so the view sees them as one gesture.
            dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            Host.waitFor("the hold") { System.currentTimeMillis() >= end }
            dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        hold(0)
        Host.waitFor("the too-short tip") { ShadowToast.getTextOfLatestToast() == "视频长度不得小于3秒" }
        // A zero-length hold is rejected: concat stays disabled and no section file is written
        // into dir.
        assertEquals(listOf(false, 0), listOf(concat.isEnabled, File(dir).list()!!.size))
        // 3600 ms is past the three seconds named in the tip, so this section is kept and concat
        // becomes usable.
        hold(3600)
        Host.tap(concat)
        Host.waitFor("the recording") { record.isFinishing }
        // The single kept section is named pl-section-1.mp4, and its path comes back in the result
        // under record_file_path.
        assertEquals(File(dir, "pl-section-1.mp4").path, shadowOf(record).resultIntent.getStringExtra("record_file_path"))
        // The controller is taken through pause, stop and destroy so the screen does not outlive
        // the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun clipReturnsTheClippedPath() {
        val src = video("clip.mp4", 1280, 720)
        val controller = screen(VideoClipActivity::class.java) { VideoClipActivity.showActivity(it, src, 1) }
        val clip = controller.get()
        // The frame strip fills in the background; eight thumbnails show it has loaded before the
        // complete button is tapped.
        Host.waitFor("the frame strip") { clip.findViewById<LinearLayout>(R.id.videoFrameList).childCount == 8 }
        clip.findViewById<View>(R.id.tvComplete).performClick()
        Host.waitFor("the clip") { clip.isFinishing }
        // The file named by clipped_video_path holds the source's marker text.
        assertEquals("video clip.mp4", File(shadowOf(clip).resultIntent.getStringExtra("clipped_video_path")!!).readText())
        controller.pause().stop().destroy()
    }

    @Test
    fun leavingTheClipStopsItsFrameStrip() {
        val src = video("leave.mp4", 1280, 720)
        val background = mutableListOf<Runnable>()
        // overrideExecutor collects each AsyncTask body in the list instead of running it.
        ShadowPausedAsyncTask.overrideExecutor { background.add(it) } // the strip's frames wait until the user has left
        val controller = screen(VideoClipActivity::class.java) { VideoClipActivity.showActivity(it, src, 1) }
        Host.waitFor("the frame strip's task") { background.isNotEmpty() }
        // The screen is destroyed while its frame work is still waiting in background.
        controller.pause().stop().destroy()
        // The held-back frame work runs only now, and idling lets anything it posts reach the main
        // thread.
        background.forEach { it.run() }
        ShadowLooper.idleMainLooper()
        // No thumbnail may reach the destroyed screen's strip.
        assertEquals(0, controller.get().findViewById<LinearLayout>(R.id.videoFrameList).childCount)
    }
}
