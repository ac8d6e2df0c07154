/*
 * Lets the user choose a time range of a local video and hands that range to the view model for
 * trimming, returning the trimmed file's path as the activity result. A caller starts it through
 * showActivity with a "path" extra. initView reads the duration, starts the looping preview and,
 * once the frame strip is laid out, fills it with thumbnails on a background task. Dragging the
 * two handles moves them within bounds; releasing one maps the handle centres to a begin and end
 * time and restarts the preview. Tapping complete checks the span and calls startClip, and the
 * view model's live data then shows a loading dialog and finishes with RESULT_OK. The media file
 * doubles as the lock that keeps frame reads and its release in onDestroy apart.
 */
package com.dratevio.school.video.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.lifecycle.Observer

import com.afollestad.materialdialogs.MaterialDialog
import com.qiniu.pili.droid.shortvideo.PLMediaFile
import com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer
import com.qiniu.pili.droid.shortvideo.PLVideoFrame
import com.dratevio.school.common.AppBaseActivity
import com.dratevio.school.common.R
import com.dratevio.school.common.toastDefault
import com.dratevio.school.utils.DateTimeUtils
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.video.viewmodel.VideoClipViewModel

import timber.log.Timber

class VideoClipActivity : AppBaseActivity<VideoClipViewModel>(), View.OnClickListener {

    override fun onInitViewModel() {
        // Any emission shows the loading dialog, whatever its value; the dialog is only dismissed
        // by the clipped-video observer below.
        viewModel.requestTypeLiveData.observe(this, Observer {
            showLoadingDialog("视频处理中……", R.drawable.loading)
        })

        // The caller receives the trimmed path under "clipped_video_path" in onActivityResult.
        viewModel.clippedVideoLiveData.observe(this, Observer {
            dismissLoadingDialog()
            val intent = Intent()
            intent.putExtra("clipped_video_path", it)
            setResult(Activity.RESULT_OK, intent)
            finish()
        })
    }

    override fun initIntentData() {
        // A missing or empty path throws, so the screen never opens without a source video.
        sourceVideoPath = intent.getStringExtra("path") ?: throw IllegalArgumentException("path cannot be null or empty")
        if (sourceVideoPath.isEmpty()) {
            throw IllegalArgumentException("path cannot be null or empty")
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_video_clip
    }


    /**
     * Output always goes to the same temp_clipped.mp4 in the video cache directory, so each clip
     * overwrites the previous one.
     */
    private val shortVideoTrimmer by lazy {
        PLShortVideoTrimmer(this, sourceVideoPath, "${VideoUtils.getVideoCachePath(this)}/temp_clipped.mp4")
    }

    /**
     * First touched in initView to read the duration; it is also the monitor shared by the
     * thumbnail task and onDestroy.
     */
    private val mediaFile by lazy {
        PLMediaFile(sourceVideoPath)
    }

    private var sourceVideoPath: String = ""
    private var durationMs: Long = 0
    /**
     * Strip width rounded down to a multiple of SLICE_COUNT, e.g. width 1003 gives 125 per slice
     * and 1000 in total; stays 0 until the first layout pass.
     */
    private var slicesTotalLength = 0
    // The frame strip's task, cancelled at destroy before the media file is released.
    private var thumbnailTask: AsyncTask<Void, PLVideoFrame, Void>? = null
    /**
     * Bound to the main looper, so the range-loop checker runs on the UI thread.
     */
    private val handler by lazy {
        Handler(
            Looper.getMainLooper()
        )
    }

    /**
     * Selected range in milliseconds; it starts as 0 to durationMs and is recomputed from the
     * handles by calculateRange.
     */
    private var selectedBeginMs: Long = 0
    private var selectedEndMs: Long = 0

    override fun loadData() {
    }

    override fun initView() {
        StatusBarUtils.setTranslucentStatus(this, true);
        findViewById<TextView>(R.id.tvComplete).setOnClickListener(this)
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)

        // When playback reaches the end of the file, play restarts it from selectedBeginMs.
        findViewById<VideoView>(R.id.videoPreview).setOnCompletionListener {
            play()
        }

        // v.x + event.x is the finger's x in the parent's coordinates. Every move event
        // repositions the handle, but the range and preview update only on ACTION_UP. Returning
        // true consumes the gesture.
        findViewById<View>(R.id.handlerLeft).setOnTouchListener { v, event ->
            Timber.tag("VideoClip").e("handlerLeft movePosition = %s", v.x + event.x)
            updateHandlerLeftPosition(v.x + event.x)
            if (event.action == MotionEvent.ACTION_UP) {
                calculateRange()
            }
            true
        }

        findViewById<View>(R.id.handlerRight).setOnTouchListener { v, event ->
            Timber.tag("VideoClip").e("handlerRight movePosition = %s", v.x + event.x)
            updateHandlerRightPosition(v.x + event.x)
            if (event.action == MotionEvent.ACTION_UP) {
                calculateRange()
            }
            true
        }

        // The strip width is only known after layout, so this listener removes itself on its first
        // call and runs only once.
        findViewById<LinearLayout>(R.id.videoFrameList).viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            @SuppressLint("StaticFieldLeak")
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById<LinearLayout>(R.id.videoFrameList).viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    @Suppress("Deprecation")
                    findViewById<LinearLayout>(R.id.videoFrameList).viewTreeObserver.removeGlobalOnLayoutListener(this)
                }

                val slicesLength = findViewById<LinearLayout>(R.id.videoFrameList).width / SLICE_COUNT

                slicesTotalLength = slicesLength * SLICE_COUNT
                calculateRange()
                // A 2dp margin in pixels, placed around each thumbnail.
                val px = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2f,
                    resources.displayMetrics
                )
                val task = object : AsyncTask<Void, PLVideoFrame, Void>() {
                    override fun doInBackground(vararg params: Void?): Void? {
                        for (i in 0 until SLICE_COUNT) {
                            // Under the lock that onDestroy releases the file with, so no frame is
                            // read from a released file.
                            val bitmap = synchronized(mediaFile) {
                                if (isCancelled) return null
                                // Frame i is taken at i/8 of the duration; for an 80000 ms video
                                // that is 0, 10000, … 70000 ms, so the last slice starts at 7/8.
                                mediaFile.getVideoFrameByTime(
                                    (i * 1.0f / SLICE_COUNT * durationMs).toLong(), true, slicesLength, slicesLength
                                )
                            }
                            // Each frame reaches onProgressUpdate on the main thread and is
                            // appended in order.
                            publishProgress(bitmap)
                        }
                        return null
                    }

                    override fun onProgressUpdate(vararg values: PLVideoFrame?) {
                        super.onProgressUpdate(*values)
                        val plVideoFrame = values[0]
                        val frameItem = LayoutInflater.from(this@VideoClipActivity).inflate(R.layout.frame_item, null)
                        val rotation = plVideoFrame!!.rotation
                        val thumbNail = frameItem.findViewById<ImageView>(R.id.thumbnail)
                        thumbNail.setImageBitmap(plVideoFrame.toBitmap())
                        // For 90 or 270 degree frames, the margins go on the left and right,
                        // because those sides appear as top and bottom once the view is rotated.
                        thumbNail.rotation = rotation.toFloat()
                        val params = thumbNail.layoutParams as FrameLayout.LayoutParams
                        val v = px.toInt()
                        if (rotation == 90 || rotation == 270) {
                            params.rightMargin = v
                            params.leftMargin = v
                        } else {
                            params.bottomMargin = v
                            params.topMargin = v
                        }
                        thumbNail.layoutParams = params

                        // Each item is slicesLength wide, so the eight items fill exactly
                        // slicesTotalLength.
                        val layoutParams = LinearLayout.LayoutParams(slicesLength, ViewGroup.LayoutParams.MATCH_PARENT)
                        findViewById<LinearLayout>(R.id.videoFrameList).addView(frameItem, layoutParams)
                    }
                }

                thumbnailTask = task
                task.execute()
            }
        })

        // Runs before the layout listener fires, so durationMs is set before calculateRange and
        // the thumbnail task read it.
        durationMs = mediaFile.durationMs
        selectedEndMs = durationMs
        findViewById<TextView>(R.id.tvDuration).text = TextUtils.concat("时长: ", DateTimeUtils.formatTime(durationMs))
        findViewById<VideoView>(R.id.videoPreview).setVideoPath(sourceVideoPath)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestSettingDefaultStatusBar(false)
        super.onCreate(savedInstanceState)
        viewModel.clearHistoryFiles(this)

    }

    override fun onResume() {
        super.onResume()
        // Each resume restarts the preview from the selected begin and restarts the range-loop
        // checker, which onPause stops.
        play()
    }

    override fun onPause() {
        super.onPause()
        stopTrackPlayProgress()
    }

    override fun onDestroy() {
        super.onDestroy()
        shortVideoTrimmer.destroy()
        // cancel(false) does not interrupt the thread; the task instead sees isCancelled at its
        // next locked check.
        thumbnailTask?.cancel(false)
        // Because release runs inside the same lock, it waits for any frame read in progress to
        // finish.
        synchronized(mediaFile) { mediaFile.release() }
    }

    private fun calculateRange() {
        // Handle centre relative to the strip's left edge, as a fraction of the strip width.
        // Example: strip x 40, width 1000, handle x 240, width 40 gives (240+20−40)/1000 = 0.22,
        // which is 13200 ms of a 60000 ms video.
        val leftHandleCenterX =
            (findViewById<View>(R.id.handlerLeft).x + findViewById<View>(R.id.handlerLeft).width / 2 - findViewById<LinearLayout>(
                R.id.videoFrameList
            ).x) / slicesTotalLength

        val rightHandleCenterX =
            (findViewById<View>(R.id.handlerRight).x + findViewById<View>(R.id.handlerRight).width / 2 - findViewById<LinearLayout>(
                R.id.videoFrameList
            ).x) / slicesTotalLength
        // clamp keeps both ends within 0..durationMs even when a handle's centre lies past the
        // strip.
        selectedBeginMs = (clamp(leftHandleCenterX) * durationMs).toLong()
        selectedEndMs = (clamp(rightHandleCenterX) * durationMs).toLong()

        updateRangeText()
        play()
    }

    private fun clamp(origin: Float): Float {
        var result = origin
        if (result < 0) {
            result = 0f
        } else if (result > 1) {
            result = 1f
        }
        return result
    }

    private fun startTrackPlayProgress() {
        // Clearing first prevents several checkers from running at once when play is called
        // repeatedly.
        stopTrackPlayProgress()
        handler.postDelayed(object : Runnable{
            override fun run() {
                // Every 100 ms, once playback passes selectedEndMs it seeks back to the begin, so
                // the preview loops over the selection only.
                if (findViewById<VideoView>(R.id.videoPreview).currentPosition >= selectedEndMs) {
                    findViewById<VideoView>(R.id.videoPreview).seekTo(selectedBeginMs.toInt())
                }
                handler.postDelayed(this, 100)
            }
        }, 100)
    }

    private fun stopTrackPlayProgress() {
        // A null token removes every pending runnable and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    private fun play() {
        findViewById<VideoView>(R.id.videoPreview).seekTo(selectedBeginMs.toInt())
        findViewById<VideoView>(R.id.videoPreview).start()
        startTrackPlayProgress()
    }

    private fun updateHandlerLeftPosition(movedPosition: Float) {
        val params = findViewById<View>(R.id.handlerLeft).layoutParams as RelativeLayout.LayoutParams
        // The left handle stops where it would overlap the right handle, and it never goes below
        // 0.
        if (movedPosition + findViewById<View>(R.id.handlerLeft).width > findViewById<View>(R.id.handlerRight).x) {
            params.leftMargin = (findViewById<View>(R.id.handlerRight).x - findViewById<View>(R.id.handlerLeft).width).toInt()
        } else if (movedPosition < 0) {
            params.leftMargin = 0
        } else {
            params.leftMargin = movedPosition.toInt()
        }
        findViewById<View>(R.id.handlerLeft).layoutParams = params
    }

    private fun updateHandlerRightPosition(movedPosition: Float) {
        val params = findViewById<View>(R.id.handlerRight).layoutParams as RelativeLayout.LayoutParams
        // The right handle switches from right-aligned to left-aligned, so that leftMargin
        // positions it.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        // The right handle is kept right of the left handle's right edge, and its centre may go no
        // further than the strip's right end.
        if (movedPosition < findViewById<View>(R.id.handlerLeft).x + findViewById<View>(R.id.handlerLeft).width) {
            params.leftMargin = (findViewById<View>(R.id.handlerLeft).x + findViewById<View>(R.id.handlerLeft).width).toInt()
        } else if (movedPosition + findViewById<View>(R.id.handlerRight).width / 2 > findViewById<LinearLayout>(R.id.videoFrameList).x + slicesTotalLength) {
            params.leftMargin =
                (findViewById<LinearLayout>(R.id.videoFrameList).x + slicesTotalLength - findViewById<View>(R.id.handlerRight).width / 2).toInt()
        } else {
            params.leftMargin = movedPosition.toInt()
        }
        findViewById<View>(R.id.handlerRight).layoutParams = params
    }

    override fun onClick(view: View) {
        if (view.id == R.id.tvComplete) {
            // Integer division truncates, so begin 1500 ms and end 4400 ms give 1 and 4 s, a diff
            // of 3 that passes although the real span is 2.9 s.
            val beginSecond = selectedBeginMs / 1000
            val endSecond = selectedEndMs / 1000

            val diff = endSecond - beginSecond
            if (diff < 3) {
                // 裁剪范围不足 3s 的视频不会被合成
                toastDefault(this, getString(R.string.upload_video_too_short_tip))
                return
            }
            // Spans over 300 s are rejected; spans of 121 to 300 s need confirmation in the dialog
            // first, and those of 3 to 120 s clip at once.
            if (diff > 300) {
                toastDefault(this, getString(R.string.upload_video_more_than_5_min))
                return
            }

            if (diff > 120) {
                MaterialDialog(this).show {
                    title(res = R.string.dialog_alert_title)
                    message(res = R.string.text_video_clip_activity_hint)
                    positiveButton {
                        it.dismiss()

                        viewModel.startClip(shortVideoTrimmer, sourceVideoPath, beginSecond, endSecond)
                    }
                    negativeButton {
                        it.dismiss()
                    }
                }
            } else {
                viewModel.startClip(shortVideoTrimmer, sourceVideoPath, beginSecond, endSecond)
            }
        } else if (view.id == R.id.tvCancel) {
            // No result is set here, so the caller receives RESULT_CANCELED.
            finish()
        }
    }

    private fun updateRangeText() {
        findViewById<TextView>(R.id.tvRange).text =
            "剪裁范围: ${DateTimeUtils.formatTime(selectedBeginMs)} - ${DateTimeUtils.formatTime(selectedEndMs)}"
    }

    companion object {
        /**
         * Number of thumbnails in the strip; also the divisor for slice width and frame times.
         */
        private const val SLICE_COUNT = 8

        /**
         * context must be an Activity, or the cast throws ClassCastException; the result comes
         * back with requestCode.
         */
        fun showActivity(context: Context, videoFilePath: String, requestCode: Int) {
            val intent = Intent(context, VideoClipActivity::class.java)
            intent.putExtra("path", videoFilePath)
            (context as Activity).startActivityForResult(intent, requestCode)
        }
    }
}
