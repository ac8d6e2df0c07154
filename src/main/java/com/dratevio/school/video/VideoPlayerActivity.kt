/*
 * Plays a single video URL in a VideoPlayerStandard view that fills the activity. Start passes the
 * URL in the intent, and onCreate reads it from there. Both onSaveInstanceState overrides write it
 * back under the same "url" key so it survives recreation. Each lifecycle step that starts, pauses
 * or ends playback first calls Jzvd.releaseAllVideos, so the player library drops every other
 * player before this one acts.
 */
package com.dratevio.school.video

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cn.jzvd.Jzvd
import com.dratevio.school.common.R
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.weex.component.VideoPlayerStandard

class VideoPlayerActivity : AppCompatActivity() {

    private var url: String? = null

    private var videoPlayerStandard: VideoPlayerStandard? = null

    companion object {
        /**
         * The extra key "url" must match the key read in onCreate and written in
         * onSaveInstanceState.
         */
        fun Start(activity: Activity, url: String) {
            val intent = Intent(activity, VideoPlayerActivity::class.java)
            intent.putExtra("url", url)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        videoPlayerStandard = VideoPlayerStandard(this)
        setContentView(videoPlayerStandard)

        // The intent extra wins. The saved bundle is only consulted when the intent carries no
        // "url" extra.
        val videoUrl = intent.getStringExtra("url")
            ?: if (savedInstanceState == null) null else savedInstanceState.getString("url", null)
        url = videoUrl
        // With no URL the view gets no source or thumbnail, but startPlay is still called below.
        if (videoUrl != null) {
            videoPlayerStandard?.setVideoSrc(videoUrl, 1)
            videoPlayerStandard?.setThumbImage(videoUrl)
        }

        // The fullscreen toggle is hidden, and the back control closes the activity instead of
        // leaving fullscreen.
        videoPlayerStandard?.findViewById<View>(R.id.fullscreen)?.visibility = View.GONE

        videoPlayerStandard?.findViewById<View>(R.id.back)?.setOnClickListener {
            finish()
        }

        // Local files are not offered for download
        videoPlayerStandard?.findViewById<View>(R.id.ivDownload)?.visibility =
            if (url == null || !url!!.contains("file://")) View.VISIBLE else View.GONE

        // Releasing every player before startPlay keeps an earlier player from running alongside
        // this one.
        Jzvd.releaseAllVideos()

        videoPlayerStandard?.startPlay()

        super.onCreate(savedInstanceState)

        StatusBarUtils.setColor(this, Color.BLACK)
    }

    /**
     * Android calls this variant only for activities declared with a persistable mode, so the
     * plain overload below also stores the URL.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        outState.putString("url", url)
        super.onSaveInstanceState(outState, outPersistentState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("url", url)
        super.onSaveInstanceState(outState)
    }

    /**
     * Playback is released on pause, so onRestart must start it again.
     */
    override fun onPause() {
        Jzvd.releaseAllVideos()
        videoPlayerStandard?.pausePlay()
        super.onPause()
    }

    /**
     * Runs when the stopped activity returns to the foreground. It restarts playback from the view
     * instead of relying on the released player.
     */
    override fun onRestart() {
        Jzvd.releaseAllVideos()
        videoPlayerStandard?.startPlay()
        super.onRestart()
    }

    /**
     * clearContext runs before super so the view lets go of this activity while it is being
     * destroyed.
     */
    override fun onDestroy() {
        Jzvd.releaseAllVideos()
        videoPlayerStandard?.clearContext()
        super.onDestroy()
    }

}
