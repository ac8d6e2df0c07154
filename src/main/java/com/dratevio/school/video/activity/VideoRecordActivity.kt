/*
 * Records a short video as a series of press-and-hold sections with PLShortVideoRecorder and
 * returns the saved file path to the caller. Intent extras pick indices into RecordSettings
 * tables, and those values fill the camera, microphone, encoding and record settings that initView
 * passes to prepare along with the preview surface. Pressing the record button begins a section
 * and releasing it ends one, while two stacks keep running totals that drive the progress bar
 * breakpoints and the delete and concat buttons. Recorder and focus callbacks come back through
 * the listener methods, and the concat click hands work to the view model, whose LiveData shows a
 * loading dialog and later finishes with the result.
 */
package com.dratevio.school.video.activity

import android.app.Activity
import android.content.Intent
import android.media.AudioFormat
import android.opengl.GLSurfaceView
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar

import com.qiniu.pili.droid.shortvideo.PLAudioEncodeSetting
import com.qiniu.pili.droid.shortvideo.PLCameraSetting
import com.qiniu.pili.droid.shortvideo.PLFocusListener
import com.qiniu.pili.droid.shortvideo.PLMicrophoneSetting
import com.qiniu.pili.droid.shortvideo.PLRecordSetting
import com.qiniu.pili.droid.shortvideo.PLRecordStateListener
import com.qiniu.pili.droid.shortvideo.PLShortVideoRecorder
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting
import com.dratevio.school.common.AppBaseActivity
import com.dratevio.school.common.R
import com.dratevio.school.common.toastDefault
import com.dratevio.school.utils.ScreenUtils
import com.dratevio.school.video.ErrorCodeConverter
import com.dratevio.school.video.RecordSettings
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.video.viewmodel.VideoRecordViewModel
import com.dratevio.school.video.widgets.FocusIndicator
import com.dratevio.school.video.widgets.SectionProgressBar
import com.dratevio.school.video.widgets.VerticalSeekBar

import java.util.Stack

/**
 * Acts as its own record-state, focus and click listener, so the recorder and the buttons all
 * report back into this one instance.
 */
class VideoRecordActivity : AppBaseActivity<VideoRecordViewModel>(), PLRecordStateListener, PLFocusListener,
    View.OnClickListener {
    private var flashEnabled = false

    /**
     * 焦点 指示器
     */
    internal var focusIndicatorX = 0
    /**
     * Top-left margins for the focus indicator, saved on a tap and applied later in
     * onManualFocusStart, so a tap must store them before the focus callback arrives.
     */
    internal var focusIndicatorY = 0
    /**
     * Both limits are in milliseconds. minDuration also gets an extra 500 ms, so the default of 3
     * seconds gives 3500 and the default maximum of 15 gives 15000.
     */
    private var maxDuration = 0
    private var minDuration = 0
    /**
     * Divisor that turns real hold time into output-video time. It is set once in initView, before
     * any section can be recorded.
     */
    private var recordSpeed = 0.0
    /**
     * True only between a successful beginSection on press and the matching release, which stops a
     * second press from starting an overlapping section.
     */
    private var sectionBegan = false

    internal val shortVideoRecorder: PLShortVideoRecorder by lazy {
        PLShortVideoRecorder()
    }

    /**
     * 视频编码设置
     */
    private val videoEncodeSetting: PLVideoEncodeSetting by lazy {
        PLVideoEncodeSetting(this)
    }

    /**
     * 音频编码设置
     */
    private val audioEncodeSetting: PLAudioEncodeSetting by lazy {
        PLAudioEncodeSetting()
    }

    /**
     * 控制 焦点变化
     */
    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // Centers the indicator on the tap: a tap at (500, 300) with a 100×100 indicator
                // gives margins (450, 250).
                focusIndicatorX = e.x.toInt() - findViewById<FocusIndicator>(R.id.focusIndicator).width / 2
                focusIndicatorY = e.y.toInt() - findViewById<FocusIndicator>(R.id.focusIndicator).height / 2
                shortVideoRecorder.manualFocus(
                    findViewById<FocusIndicator>(R.id.focusIndicator).width,
                    findViewById<FocusIndicator>(R.id.focusIndicator).height,
                    e.x.toInt(),
                    e.y.toInt()
                )
                return false
            }
        })
    }

    /**
     * 相机（Camera）设置
     */
    private val cameraSetting = PLCameraSetting()

    /**
     * 麦克风（Microphone）设置
     */
    private val microphoneSetting = PLMicrophoneSetting()

    /**
     * 录制相关设置
     */
    private val recordSetting = PLRecordSetting()

    /**
     * Each entry is the cumulative real recording time at the end of a section, so the top is the
     * total so far and popping one undoes the last section.
     */
    private val durationRecordStack = Stack<Long>()
    /**
     * Same layout as durationRecordStack but in output-video time (real time divided by
     * recordSpeed). Its top is what the concat and delete buttons are judged against.
     */
    private val durationVideoStack = Stack<Double>()

    private var videoSaveDir = ""

    override fun initIntentData() {
        // Each index reads one of the RecordSettings arrays, so an extra outside that array's
        // range throws when the settings are applied below.
        val previewSizeRatioIndex = intent.getIntExtra(PREVIEW_SIZE_RATIO, 0)
        val previewSizeLevelIndex = intent.getIntExtra(PREVIEW_SIZE_LEVEL, 3)
        val encodingMode = intent.getIntExtra(ENCODING_MODE, 0)
        val encodingSizeLevelIndex = intent.getIntExtra(ENCODING_SIZE_LEVEL, 7)
        val encodingBitrateLevelIndex = intent.getIntExtra(ENCODING_BITRATE_LEVEL, 2)
        val audioChannelNumIndex = intent.getIntExtra(AUDIO_CHANNEL_NUM, 0)
        minDuration = intent.getIntExtra(RECORD_MIN_DURATION, 3) * 1000 + 500
        maxDuration = intent.getIntExtra(RECORD_MAX_DURATION, 15) * 1000
        // A missing or empty directory falls back to the app's video cache path. The output always
        // goes to record.mp4 inside the chosen directory.
        videoSaveDir = intent.getStringExtra(VIDEO_SAVE_DIR).orEmpty()
        if (videoSaveDir.isEmpty()) {
            videoSaveDir = VideoUtils.getVideoCachePath(applicationContext)
        }
        cameraSetting.setCameraId(PLCameraSetting.CAMERA_FACING_ID.CAMERA_FACING_BACK)
        cameraSetting.setCameraPreviewSizeRatio(RecordSettings.PREVIEW_SIZE_RATIO_ARRAY[previewSizeRatioIndex])
        cameraSetting.setCameraPreviewSizeLevel(RecordSettings.PREVIEW_SIZE_LEVEL_ARRAY[previewSizeLevelIndex])
        // Mono is chosen only when the table entry is exactly 1. Any other channel count gets
        // stereo.
        microphoneSetting.setChannelConfig(if (RecordSettings.AUDIO_CHANNEL_NUM_ARRAY[audioChannelNumIndex] == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO)
        videoEncodeSetting.setEncodingSizeLevel(RecordSettings.ENCODING_SIZE_LEVEL_ARRAY[encodingSizeLevelIndex])
        videoEncodeSetting.setEncodingBitrate(RecordSettings.ENCODING_BITRATE_LEVEL_ARRAY[encodingBitrateLevelIndex])
        // Encoding mode 0 turns on hardware codecs for both video and audio. Any other value
        // leaves them off.
        videoEncodeSetting.setHWCodecEnabled(encodingMode == 0)
        videoEncodeSetting.setConstFrameRateEnabled(false)
        audioEncodeSetting.setHWCodecEnabled(encodingMode == 0)
        audioEncodeSetting.setChannels(RecordSettings.AUDIO_CHANNEL_NUM_ARRAY[audioChannelNumIndex])
        recordSetting.setMaxRecordDuration(maxDuration.toLong())
        recordSetting.setRecordSpeedVariable(true) // 开启变速录制功能
        recordSetting.setVideoCacheDir(videoSaveDir)
        recordSetting.setVideoFilepath("$videoSaveDir/record.mp4")
    }

    override fun initView() {
        // On devices that report this system feature, the title bar is pushed below the status bar
        // by giving it a top margin of the status bar height.
        if (packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.topMargin = ScreenUtils.getStatusBarHeight(this)
            findViewById<RelativeLayout>(R.id.titleBar).layoutParams = params
        }
        // Listeners are set before prepare so that no early callback is missed.
        shortVideoRecorder.setRecordStateListener(this)
        shortVideoRecorder.setFocusListener(this)
        shortVideoRecorder.prepare(
            findViewById(R.id.surfacePreview), cameraSetting, microphoneSetting, videoEncodeSetting,
            audioEncodeSetting, recordSetting
        )

        findViewById<SectionProgressBar>(R.id.recordProgressBar).setFirstPointTime(3)
        // Starts with delete and concat disabled, since no section exists yet.
        onSectionCountChanged(0, 0)
        recordSpeed =
            RecordSettings.RECORD_SPEED_ARRAY[2]
        findViewById<SectionProgressBar>(R.id.recordProgressBar).setProceedingSpeed(recordSpeed)
        // The progress bar works in the same millisecond units as the duration fields, marking the
        // minimum point and the full length.
        findViewById<SectionProgressBar>(R.id.recordProgressBar).setFirstPointTime(minDuration.toLong())
        findViewById<SectionProgressBar>(R.id.recordProgressBar).setTotalTime(this, maxDuration)

        findViewById<ImageView>(R.id.ivRecord).setOnTouchListener(object : View.OnTouchListener {
            private var mSectionBeginTSMs: Long = 0
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    // The toast appears both when a section is already running and when the
                    // recorder refuses to begin one.
                    MotionEvent.ACTION_DOWN -> if (!sectionBegan && shortVideoRecorder.beginSection()) {
                        sectionBegan = true
                        mSectionBeginTSMs = System.currentTimeMillis()
                        findViewById<SectionProgressBar>(R.id.recordProgressBar).setCurrentState(SectionProgressBar.State.START)
                        updateRecordingButtons(true)
                    } else {
                        toastDefault(this@VideoRecordActivity, "无法开始视频段录制")
                    }
                    MotionEvent.ACTION_UP -> if (sectionBegan) {
                        val sectionDurationMs =
                            System.currentTimeMillis() - mSectionBeginTSMs
                        // Uses the stack top as the running total, or 0 before any section.
                        val previousRecordDurationMs =
                            (if (durationRecordStack.isEmpty()) 0 else durationRecordStack.peek())!!.toLong()
                        val recordDurationMs =
                            sectionDurationMs + previousRecordDurationMs
                        // Worked example: a 4000 ms hold at speed 2.0 with previous totals of 2000
                        // real and 1000 video pushes 6000 and 3000.
                        val sectionVideoDurationMs =
                            sectionDurationMs / recordSpeed
                        val previousVideoDurationMs =
                            if (durationVideoStack.isEmpty()) 0.0 else durationVideoStack.peek()!!
                        val videoDurationMs = sectionVideoDurationMs + previousVideoDurationMs
                        durationRecordStack.push(recordDurationMs)
                        durationVideoStack.push(videoDurationMs)
                        // The breakpoint goes at video time or real time depending on the
                        // variable-speed flag set in initIntentData.
                        if (recordSetting.IsRecordSpeedVariable()) {
                            findViewById<SectionProgressBar>(R.id.recordProgressBar).addBreakPointTime(videoDurationMs.toLong())
                        } else {
                            findViewById<SectionProgressBar>(R.id.recordProgressBar).addBreakPointTime(recordDurationMs)
                        }
                        findViewById<SectionProgressBar>(R.id.recordProgressBar).setCurrentState(SectionProgressBar.State.PAUSE)
                        shortVideoRecorder.endSection() // 结束一段视频段的录制
                        sectionBegan = false
                        // A section shorter than minDuration is thrown away: the buttons reset,
                        // the record button stays shown, and the section is deleted 600 ms later.
                        // The durations pushed above stay until onSectionDecreased pops them.
                        if (sectionDurationMs < minDuration) {
                            onSectionCountChanged(0, 0)
                            toastDefault(this@VideoRecordActivity, "视频长度不得小于3秒")
                            findViewById<ImageView>(R.id.ivRecord).visibility = View.VISIBLE
                            // The Handler is built on the thread handling the touch, so the
                            // delayed delete runs there.
                            val handler = Handler()
                            handler.postDelayed(
                                { shortVideoRecorder.deleteLastSection() },
                                600
                            )
                        } else {
                            // After a section long enough to keep, the record button is hidden
                            // until a delete brings it back.
                            findViewById<ImageView>(R.id.ivRecord).visibility = View.INVISIBLE
                        }
                    }
                }
                return false
            }
        })

        findViewById<GLSurfaceView>(R.id.surfacePreview).setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            true
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivDelete).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivConcat).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivSwitchCamera).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivSwitchFlash).setOnClickListener(this)
    }

    override fun loadData() {
        // Clears the save directory through the view model, so files left there before this screen
        // opened are removed.
        viewModel.clearVideoCache(videoSaveDir)
    }

    override fun onInitViewModel() {
        // Any emission shows the loading dialog, whatever value it carries.
        viewModel.requestTypeLiveData.observe(this) {
            showLoadingDialog("视频处理中……",R.drawable.loading)
        }

        viewModel.videoRecordFileLiveData.observe(this) {
            dismissLoadingDialog()
            // A non-empty path ends the screen with RESULT_OK and the path under
            // "record_file_path". A null or empty path keeps the screen open and shows a failure
            // toast.
            if (!it.isNullOrEmpty()) {
                val intent = Intent()
                intent.putExtra("record_file_path", it)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else toastDefault(this@VideoRecordActivity, "保存视频失败")
        }
    }

    override fun getLayoutResId(): Int {
        // requestWindowFeature only works before the content view is set, so this relies on the
        // layout being asked for first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return R.layout.activity_video_record
    }

    /**
     * 更新按键状态
     *
     * @param isRecording 是否正在录制
     */
    private fun updateRecordingButtons(isRecording: Boolean) {
        // Camera switching is blocked while a section is recording. The activated state changes
        // how the record button looks.
        findViewById<ImageView>(R.id.ivSwitchCamera).isEnabled = !isRecording
        findViewById<ImageView>(R.id.ivRecord).isActivated = isRecording
    }

    override fun onResume() {
        super.onResume()
        // Stays disabled until onReady re-enables it once the preview is up.
        findViewById<ImageView>(R.id.ivRecord).isEnabled = false // 预览开启前禁用录制按钮
        shortVideoRecorder.resume()
    }

    override fun onPause() {
        super.onPause()
        updateRecordingButtons(false)
        shortVideoRecorder.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        shortVideoRecorder.destroy(false)
    }

    override fun onReady() {
        // Recorder callbacks may arrive off the main thread, so view updates are posted to the UI
        // thread.
        runOnUiThread {
            findViewById<ImageView>(R.id.ivSwitchFlash).visibility =
                if (shortVideoRecorder.isFlashSupport) View.VISIBLE else View.GONE
            // Flash is reset to off each time the recorder is ready, keeping the button state in
            // step with the camera.
            flashEnabled = false
            findViewById<ImageView>(R.id.ivSwitchFlash).isActivated = false
            findViewById<ImageView>(R.id.ivRecord).isEnabled = true
            refreshSeekBar()
        }
    }

    override fun onError(code: Int) {
        runOnUiThread {
            // Turns the recorder's numeric error code into display text before showing it.
            toastDefault(this, ErrorCodeConverter.convert(code))
        }
    }

    override fun onDurationTooShort() {
        runOnUiThread { toastDefault(this, "视频长度不得小于3秒") }
    }

    override fun onRecordStarted() {}
    override fun onRecordStopped() {
        runOnUiThread { updateRecordingButtons(false) }
    }

    override fun onRecordCompleted() {
    }

    /**
     * 某个视频段录制结束时触发
     *
     * @param incDuration  当前视频段录制的时长
     * @param totalDuration 已录制的总时长
     * @param sectionCount  已录制的段数
     */
    override fun onSectionIncreased(incDuration: Long, totalDuration: Long, sectionCount: Int) {
        // Worked example: stack top 4000, incDuration 2000, speed 1.0, max 15000 gives 6000, which
        // is below the max, so 4000 is reported. The max itself is reported only once the sum
        // reaches it.
        val previousVideoDuration =
            if (durationVideoStack.isEmpty()) 0.0 else durationVideoStack.peek()
        val videoTotalDuration = previousVideoDuration + incDuration / recordSpeed
        val value: Long = if (videoTotalDuration >= recordSetting.getMaxRecordDuration()) {
            recordSetting.getMaxRecordDuration()
        } else {
            previousVideoDuration.toLong()
        }
        onSectionCountChanged(sectionCount, value)
    }

    /**
     * 某个视频段录制时触发
     *
     * @param incDuration  当前视频段录制的时长
     * @param totalDuration 已录制的总时长
     * @param sectionCount  已录制的段数
     */
    override fun onSectionRecording(incDuration: Long, totalDuration: Long, sectionCount: Int) {}

    /**
     * 删除某一个视频段时触发
     *
     * @param decDuration  当前被删除的视频段长度
     * @param totalDuration 当前剩余的总时长
     * @param sectionCount  已录制的段数
     */
    override fun onSectionDecreased(decDuration: Long, totalDuration: Long, sectionCount: Int) {
        // Removes one breakpoint and pops one entry from each stack per deleted section, keeping
        // the bar and stacks the same length as the recorder's sections.
        findViewById<SectionProgressBar>(R.id.recordProgressBar).removeLastBreakPoint()
        if (!durationVideoStack.isEmpty()) {
            durationVideoStack.pop()
        }
        if (!durationRecordStack.isEmpty()) {
            durationRecordStack.pop()
        }
        // Reports the remaining video-time total, or 0 when every section is gone.
        onSectionCountChanged(
            sectionCount,
            (if (durationVideoStack.isEmpty()) 0 else durationVideoStack.peek())!!.toLong()
        )
    }

    private fun refreshSeekBar() {
        val maxExposureCompensation = shortVideoRecorder.maxExposureCompensation
        val minExposureCompensation = shortVideoRecorder.minExposureCompensation
        // Exposure is adjustable only if the camera reports a non-zero range. Otherwise the
        // listener is cleared.
        val exposureFlag = maxExposureCompensation != 0 || minExposureCompensation != 0
        findViewById<VerticalSeekBar>(R.id.adjustBrightness).setOnSeekBarChangeListener(if (exposureFlag) object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                if (progress <= Math.abs(minExposureCompensation)) {
                    // Shifts progress by the minimum: with a range of −12..12 the bar spans 0..24,
                    // and progress 0 sets −12.
                    shortVideoRecorder.setExposureCompensation(progress + minExposureCompensation)
                } else {
                    shortVideoRecorder.setExposureCompensation(progress + minExposureCompensation)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        } else null)
        findViewById<VerticalSeekBar>(R.id.adjustBrightness).max = maxExposureCompensation + Math.abs(minExposureCompensation)
        // Starting progress at |min| sets the bar to exposure 0, which is 12 in the −12..12
        // example.
        findViewById<VerticalSeekBar>(R.id.adjustBrightness).progress =
            Math.abs(minExposureCompensation)
    }

    /**
     * Posted to the UI thread so it can be called straight from recorder callbacks. Concat needs
     * at least minDuration of total time, and delete needs at least one section.
     */
    private fun onSectionCountChanged(count: Int, totalTime: Long) {
        runOnUiThread {
            findViewById<ImageView>(R.id.ivDelete).isEnabled = count > 0
            findViewById<ImageView>(R.id.ivConcat).isEnabled = totalTime >= minDuration
        }
    }

    override fun onAutoFocusStart() {}

    /**
     * 自动对焦回调
     */
    override fun onAutoFocusStop() {
    }

    override fun onManualFocusStart(result: Boolean) {
        if (result) {
            // Moves the indicator to the margins saved by the last tap before starting its focus
            // animation.
            val params = findViewById<FocusIndicator>(R.id.focusIndicator).layoutParams as FrameLayout.LayoutParams
            params.leftMargin = focusIndicatorX
            params.topMargin = focusIndicatorY
            findViewById<FocusIndicator>(R.id.focusIndicator).layoutParams = params
            findViewById<FocusIndicator>(R.id.focusIndicator).focus()
        } else {
            findViewById<FocusIndicator>(R.id.focusIndicator).focusCancel()
        }
    }

    override fun onManualFocusStop(result: Boolean) {
        if (result) {
            findViewById<FocusIndicator>(R.id.focusIndicator).focusSuccess()
        } else {
            findViewById<FocusIndicator>(R.id.focusIndicator).focusFail()
        }
    }

    override fun onManualFocusCancel() {
        findViewById<FocusIndicator>(R.id.focusIndicator).focusCancel()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.ivBack -> finish()
            // A successful delete shows the record button again, since it may have been hidden
            // after the last kept section.
            R.id.ivDelete -> if (!shortVideoRecorder.deleteLastSection()) {
                toastDefault(this, "回删视频段失败")
            } else {
                findViewById<ImageView>(R.id.ivRecord).visibility = View.VISIBLE
            }
            // Processing happens in the view model, and the result comes back through
            // videoRecordFileLiveData.
            R.id.ivConcat -> viewModel.dealVideo(this)
            R.id.ivSwitchFlash -> {
                flashEnabled = !flashEnabled
                shortVideoRecorder.setFlashEnabled(
                    flashEnabled
                )
                findViewById<ImageView>(R.id.ivSwitchFlash).isActivated = flashEnabled
            }
            R.id.ivSwitchCamera -> {
                // Any focus indicator shown for the old camera is cancelled.
                shortVideoRecorder.switchCamera()
                findViewById<FocusIndicator>(R.id.focusIndicator).focusCancel()
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * 预览尺寸比例索引
         */
        const val PREVIEW_SIZE_RATIO = "preview_size_ratio"

        /**
         * 预览尺寸级别索引
         */
        const val PREVIEW_SIZE_LEVEL = "preview_size_level"

        /**
         * 编码方式索引
         */
        const val ENCODING_MODE = "encoding_mode"

        /**
         * 编码尺寸级别索引
         */
        const val ENCODING_SIZE_LEVEL = "encoding_size_level"

        /**
         * 编码码率级别索引
         */
        const val ENCODING_BITRATE_LEVEL = "encoding_bitrate_level"

        /**
         * 音频通道数索引
         */
        const val AUDIO_CHANNEL_NUM = "audio_channel_num"

        /**
         * 最小录制时长
         */
        const val RECORD_MIN_DURATION = "record_min_duration"

        /**
         * 最大录制时长
         */
        const val RECORD_MAX_DURATION = "record_max_duration"

        /**
         * 视频保存路径
         */
        const val VIDEO_SAVE_DIR = "video_save_dir"
        /**
         * Sends only the duration limits in seconds and the save directory. Every other setting
         * uses its default index in initIntentData.
         */
        fun showActivityForResult(
            activity: Activity,
            saveDir: String, minSecond: Int, maxSecond: Int, requestCode: Int
        ) {
            val intent = Intent(activity, VideoRecordActivity::class.java)
            intent.putExtra(RECORD_MIN_DURATION, minSecond)
            intent.putExtra(RECORD_MAX_DURATION, maxSecond)
            intent.putExtra(VIDEO_SAVE_DIR, saveDir)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
