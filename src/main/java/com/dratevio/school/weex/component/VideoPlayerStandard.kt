/*
 * Extends the JzvdStd video player with a download button, a themed seek dialog, a mobile-data
 * warning dialog and a few playback helpers. setUp hides the download button, and the fullscreen
 * and normal screen switches show and hide it again, so the button can only be reached in
 * fullscreen. Tapping it asks for storage permission, checks the network type and passes the
 * current URL to handleDownload. handleDownload owns loadingDialog: it shows download progress
 * there and closes it when the download ends. After a successful download the file is copied to
 * the gallery.
 */
package com.dratevio.school.weex.component

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.net.TrafficStats
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cn.jzvd.JZDataSource
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.bumptech.glide.request.RequestOptions
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.toast
import com.dratevio.school.common.R
import com.dratevio.school.common.media.JZMediaExo
import com.dratevio.school.common.network.DownloadManager
import com.dratevio.school.common.network.DownloadTask
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.utils.VideoCaptureUtils
import com.dratevio.school.video.utils.VideoUtils
import com.dratevio.school.weex.utils.DateTimeConverter
import com.dratevio.school.weex.utils.NetworkUtil
import com.yanzhenjie.permission.PermissionInterceptor
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File
import java.util.Date

open class VideoPlayerStandard(context: Context) : JzvdStd(context) {

    private var pollingDisposable: Disposable? = null

    internal var loadingDialog: Dialog? = null

    var downloadButton: ImageView? = null
    var netSpeedTextView: TextView? = null

    override fun getLayoutId(): Int {
        return R.layout.jz_layout_standard
    }

    override fun init(context: Context) {
        super.init(context)

        downloadButton = findViewById<View>(R.id.ivDownload) as ImageView
        netSpeedTextView = findViewById<View>(R.id.netSpeed) as TextView

        // The id check repeats the listener's own target. onClickUiToggle runs before the
        // permission request, so the player's control bar toggles even if permission is later
        // denied.
        downloadButton?.setOnClickListener { v ->
            if (v.id == R.id.ivDownload) {
                onClickUiToggle()
                XXPermissions.with(context)
                    .permission(Permission.Group.STORAGE)
                    .interceptor(PermissionInterceptor())
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                            // MOBILE and WIFI take the same path. NO_NETWORK shows a toast. Any
                            // other network type does nothing.
                            when (NetworkUtil.getCurrentNetworkType(context)) {
                                "MOBILE" -> {

                                    jzDataSource.currentUrl?.let {
                                        // currentUrl is not typed as String in the data source, so
                                        // a URL of any other type is skipped silently.
                                        if (it is String) {
                                            handleDownload(it)
                                        }
                                    }
                                }
                                "WIFI" -> {
                                    jzDataSource.currentUrl?.let {
                                        if (it is String) {
                                            handleDownload(it)
                                        }
                                    }
                                }
                                "NO_NETWORK" -> {
                                    context.toast(context.getString(R.string.common_str_network_error))
                                }
                            }

                        }

                        // Only defers to the callback's default handling; a denial does not start
                        // a download.
                        override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                            super.onDenied(permissions, doNotAskAgain)
                        }
                    })
            }
        }
    }


    fun setTitle(title: String) {
    }

    /**
     * The data source is set up twice. The second call passes JZMediaExo as the media interface
     * class, so that engine is the one left configured.
     */
    override fun setUp(url: String, title: String, screen: Int) {
        setUp(JZDataSource(url, title), screen)

        downloadButton?.visibility = View.GONE

        setUp(JZDataSource(url, title), screen, JZMediaExo::class.java)
    }

    /**
     * Does nothing until a data source has been set with setUp or setVideoSrc.
     */
    fun startPlay() {
        if (jzDataSource != null) {
            clickStart()
        }
    }

    fun pausePlay() {
        // Pauses only while playing. The engine is paused first, then onStatePause brings the
        // controls up to date.
        if (jzDataSource != null && state == STATE_PLAYING) {
            mediaInterface.pause()
            onStatePause()
        }
    }

    fun setVideoSrc(src: String) {
        setUp(src, "", JzvdStd.SCREEN_NORMAL)
    }

    fun setVideoSrc(src: String, type: Int) {
        setUp(src, "", type)
    }

    /**
     * showWifiDialog builds its dialog on jzvdContext, which this sets to null.
     */
    fun clearContext() {
        this.jzvdContext = null
    }

    /**
     * Null when the view's context is not an AppCompatActivity, for example a wrapped context.
     * handleDownload then returns before starting a download.
     */
    val activity: AppCompatActivity?
        get() = context as? AppCompatActivity

    fun setThumbImage(path: String) {

        // Clears the old poster first, so a stale frame is not shown while the cover is fetched.
        // If the callback returns a null path, the poster stays blank.
        posterImageView.setImageBitmap(null)

        VideoCaptureUtils.expectMediaCoverGet(path,
            object : VideoCaptureUtils.MediaCoverListener {
                override fun onSuccess(filePath: String?) {

                    if (filePath == null) {
                        posterImageView.setImageBitmap(null)
                        return
                    }

                    ImageLoader.get().loadFile(
                        posterImageView,
                        File(filePath),
                        RequestOptions().fitCenter()
                    )
                }

            },
            activity)

    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        super.onVideoSizeChanged(width, height)
        // Runs only once real dimensions are known. FULLSCREEN_ORIENTATION is a static on JzvdStd,
        // so the change affects every player instance.
        if (width > 0 && height > 0) {
            JzvdStd.FULLSCREEN_ORIENTATION = -1
        }
    }


    /**
     * The portrait request is made before the library's own layout switch. A context that is not
     * an Activity skips the orientation change.
     */
    override fun setScreenNormal() {
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.setScreenNormal()
        downloadButton?.visibility = View.GONE
    }

    override fun setSystemTimeAndBattery() {

    }

    override fun unregisterWifiListener(context: Context) {
        super.unregisterWifiListener(context)
    }

    override fun registerWifiListener(context: Context) {
    }

    /**
     * Lets the system choose the orientation, then shows the download button. This is the only
     * place the button becomes visible.
     */
    override fun setScreenFullscreen() {
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.setScreenFullscreen()
        downloadButton?.visibility = View.VISIBLE
    }

    fun onLoadingBegin() {
        loadingProgressBar?.visibility = View.VISIBLE
        startButton?.visibility = View.INVISIBLE
    }

    fun onLoadingEnd() {
        loadingProgressBar?.visibility = View.INVISIBLE
        startButton?.visibility = View.VISIBLE
    }


    /**
     * runCatching discards any exception thrown by the library's transition, so a failed exit from
     * fullscreen does not crash the caller.
     */
    override fun gotoNormalScreen() {
        runCatching {
            super.gotoNormalScreen()
        }
    }

    override fun gotoNormalCompletion() {
        runCatching {
            super.gotoNormalCompletion()
        }
    }

    override fun showProgressDialog(
        deltaX: Float,
        seekTime: String,
        seekTimePosition: Long,
        totalTime: String,
        totalTimeDuration: Long
    ) {
        // The seek text view exists only after super builds the dialog, so recoloring must come
        // after that call.
        super.showProgressDialog(deltaX, seekTime, seekTimePosition, totalTime, totalTimeDuration)
        mDialogSeekTime?.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.colorPrimary
            )
        )
    }

    override fun showWifiDialog() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(jzvdContext)
        builder.setMessage(resources.getString(R.string.tips_not_wifi))
        builder.setPositiveButton(
            resources.getString(R.string.tips_not_wifi_confirm),
            DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                // WIFI_TIP_DIALOG_SHOWED is a static flag shared by every player. Setting it true
                // records the user's consent to play on mobile data. Declining or cancelling sets
                // it back to false.
                Jzvd.WIFI_TIP_DIALOG_SHOWED = true
                // From pause, clicking the start button resumes the current source. From any other
                // state, startVideo begins playback fresh.
                if (state == STATE_PAUSE) {
                    startButton.performClick()
                } else {
                    startVideo()
                }
            }).setNegativeButton(
            resources.getString(R.string.tips_not_wifi_cancel),
            DialogInterface.OnClickListener { dialog, which ->
                Jzvd.WIFI_TIP_DIALOG_SHOWED = false
                dialog.dismiss()
            })
        builder.setOnCancelListener { dialog ->
            JzvdStd.WIFI_TIP_DIALOG_SHOWED = false
            dialog.dismiss()
        }
        builder.create().show()
    }

    /**
     * Callers must be on the main thread, because this builds and shows a dialog. Any earlier
     * loading dialog is dismissed first, so only one is on screen.
     */
    internal fun handleDownload(videoUrl: String) {
        loadingDialog?.dismiss()
        // The file name comes from the current time to the second and always ends in .mp4.
        val videoName =
            "video_" + DateTimeConverter.getCustomString(Date(), "yyyyMMdd_HHmmss") + ".mp4"
        // 下载视频
        val downloadPath = VideoUtils.getVideoCachePath(context)
        val downloadPathFolder = File(downloadPath)
        if (!downloadPathFolder.exists()) {
            downloadPathFolder.mkdirs()
        }
        // The cache folder is created before this check, so it exists even when no activity is
        // found.
        val activity = activity ?: return
        val downloadManager = DownloadManager(activity)
        loadingDialog =
            Dialog(context, R.style.loadingDialog).apply {
                val mInflate = View.inflate(this@VideoPlayerStandard.context, R.layout.layout_loading, null)
                mInflate.findViewById<TextView>(R.id.tvLoading).text =
                    this@VideoPlayerStandard.context.getString(R.string.download_downloading)
                mInflate.findViewById<ProgressBar>(R.id.pbLoading).indeterminateDrawable =
                    ContextCompat.getDrawable(this@VideoPlayerStandard.context, R.drawable.loading)
                setContentView(mInflate)
                setCanceledOnTouchOutside(false)
                // Back-press cancellation releases the manager's data. The success and failure
                // paths also call cancel(), which fires this same listener.
                setOnCancelListener {
                    downloadManager.releaseManagerData()
                }
            }
        loadingDialog?.show()
        downloadManager.download(
            DownloadTask(
                url = videoUrl,
                savePath = File(downloadPath).absolutePath,
                filename = videoName,
                onProgress = { _, networkTaskProgress ->
                    GlobalScope.launch(Dispatchers.Main) {
                        loadingDialog?.findViewById<TextView>(R.id.tvLoading)?.apply {
                            text = "下载进度：${networkTaskProgress.permissionToString}"
                        }

                    }
                },
                onFailure = { downloadTask, networkTaskException, _ ->
                    GlobalScope.launch(Dispatchers.Main) {
                        loadingDialog?.cancel()
                    }
                    downloadTask.saveFile.delete()
                    Timber.e(networkTaskException)
                },
                onSuccess = { downloadTask, _ ->

                    GlobalScope.launch(Dispatchers.Main) {
                        loadingDialog?.cancel()
                        val saveFile = downloadTask.saveFile
                        // Copies the finished file from the cache folder into the gallery under
                        // the same generated name.
                        VideoUtils.galleySaveVideo(context, saveFile, videoName)
                    }
                }
            )
        )
    }

    /**
     * Hold the previous sample for getNetSpeed. At zero, the first call measures from the epoch
     * rather than from a real earlier sample.
     */
    private var lastTimeStamp: Long = 0
    private var lastTotalRxBytes: Long = 0

    private fun getNetSpeed(): Long {
        // If the per-UID counter is unsupported, the total is taken as 0. Otherwise it uses the
        // device-wide received total, converted to KB.
        val totalRxBytes: Long = if (TrafficStats
                .getUidRxBytes(ContextHolder.getContext().applicationInfo.uid)
            == TrafficStats.UNSUPPORTED.toLong()
            ) 0 else TrafficStats.getTotalRxBytes() / 1024

        val timeStamp = System.currentTimeMillis()
        // Gives KB per second between two calls. For example, 512 KB received over 2000 ms gives
        // 512 * 1000 / 2000 = 256.
        var speed =
            (totalRxBytes - lastTotalRxBytes) * 1000 / (timeStamp - lastTimeStamp)
        lastTimeStamp = timeStamp
        lastTotalRxBytes = totalRxBytes

        return speed
    }

    private fun getTextSpeed(speed: Long): String {

        // Speeds from 0 to 1023 are shown unchanged as KB/s. Negative speeds, and speeds of 1024³
        // or more, return an empty string.
        return if (0 <= speed && speed < 1024) {
            "$speed KB/s"
        } else if (speed >= 1024 && speed < 1024 * 1024) {
            speed.div(1024).let { "$it KB/s" }
        } else if (speed >= 1024 * 1024 && speed < 1024 * 1024 * 1024) {
            speed.div(1024 * 1024).let { "$it MB/s" }
        } else {
            ""
        }
    }
}
